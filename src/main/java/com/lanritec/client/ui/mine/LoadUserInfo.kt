/*
 * Loads the signed-in user's profile by handing the loading flag, the API service, every profile
 * state holder and the message holder unchanged to fetchUserInfo. It adds no logic of its own, so
 * callers can use this name while the fetching work lives in that one function.
 */
package com.lanritec.client.ui.mine

import androidx.compose.runtime.MutableState

import com.lanritec.client.data.network.ApiService

/** 拉取个人信息 */
internal suspend fun loadUserInfo(
    loading: MutableState<Boolean>,
    api: ApiService,
    uid: MutableState<String?>,
    nickName: MutableState<String>,
    avatarUrl: MutableState<String?>,
    mobile: MutableState<String>,
    walletBalance: MutableState<Double>,
    couponCount: MutableState<Int>,
    giftCardBalance: MutableState<Double>,
    monthOrderCount: MutableState<Int>,
    vipActive: MutableState<Boolean>,
    vipDiscount: MutableState<Double>,
    vipExpireTime: MutableState<String>,
    msg: MutableState<String?>
) {
    // Arguments are passed by position in the same order as this function's parameters, so any
    // change to fetchUserInfo's parameter list must be copied here.
    fetchUserInfo(
        loading,
        api,
        uid,
        nickName,
        avatarUrl,
        mobile,
        walletBalance,
        couponCount,
        giftCardBalance,
        monthOrderCount,
        vipActive,
        vipDiscount,
        vipExpireTime,
        msg
    )
}
