/*
 * Wraps a user-info fetch as a suspend function value that takes a coroutine scope, so a caller
 * can hold it and run it from a coroutine. It has no logic of its own: invoke forwards the API
 * service and the thirteen state holders it was built with to fetchUserInfo by name.
 */
package com.lanritec.client.ui.mine

import androidx.compose.runtime.MutableState

import com.lanritec.client.data.network.ApiService

import kotlinx.coroutines.CoroutineScope

/**
 * Holding MutableState references rather than plain values means any write made through them is
 * seen by every reader of those same state objects.
 */
internal class UserInfoLoader(
    private val loadingState: MutableState<Boolean>,
    private val api: ApiService,
    private val uidState: MutableState<String?>,
    private val nickNameState: MutableState<String>,
    private val avatarUrlState: MutableState<String?>,
    private val mobileState: MutableState<String>,
    private val walletBalanceState: MutableState<Double>,
    private val couponCountState: MutableState<Int>,
    private val giftCardBalanceState: MutableState<Double>,
    private val monthOrderCountState: MutableState<Int>,
    private val vipActiveState: MutableState<Boolean>,
    private val vipDiscountState: MutableState<Double>,
    private val vipExpireTimeState: MutableState<String>,
    private val msgState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Being suspend, invoke must be called from a coroutine and returns only when fetchUserInfo
     * returns.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        fetchUserInfo(
            loading = loadingState,
            api = api,
            uid = uidState,
            nickName = nickNameState,
            avatarUrl = avatarUrlState,
            mobile = mobileState,
            walletBalance = walletBalanceState,
            couponCount = couponCountState,
            giftCardBalance = giftCardBalanceState,
            monthOrderCount = monthOrderCountState,
            vipActive = vipActiveState,
            vipDiscount = vipDiscountState,
            vipExpireTime = vipExpireTimeState,
            msg = msgState,
        )
    }
}
