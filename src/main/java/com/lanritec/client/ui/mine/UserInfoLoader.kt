package com.lanritec.client.ui.mine

import androidx.compose.runtime.MutableState

import com.lanritec.client.data.network.ApiService

import kotlinx.coroutines.CoroutineScope

private class UserInfoLoader(
    private val loadingState: MutableState<Boolean>,
    private val api: ApiService,
    private val uidState: MutableState<String>,
    private val nickNameState: MutableState<String>,
    private val avatarUrlState: MutableState<String>,
    private val mobileState: MutableState<String>,
    private val walletBalanceState: MutableState<Double>,
    private val couponCountState: MutableState<Int>,
    private val giftCardBalanceState: MutableState<Double>,
    private val monthOrderCountState: MutableState<Int>,
    private val vipActiveState: MutableState<Boolean>,
    private val vipDiscountState: MutableState<Double>,
    private val vipExpireTimeState: MutableState<String>,
    private val msgState: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fetchUserInfo(
            loadingState = loadingState,
            api = api,
            uidState = uidState,
            nickNameState = nickNameState,
            avatarUrlState = avatarUrlState,
            mobileState = mobileState,
            walletBalanceState = walletBalanceState,
            couponCountState = couponCountState,
            giftCardBalanceState = giftCardBalanceState,
            monthOrderCountState = monthOrderCountState,
            vipActiveState = vipActiveState,
            vipDiscountState = vipDiscountState,
            vipExpireTimeState = vipExpireTimeState,
            msgState = msgState,
        )
    }
}
