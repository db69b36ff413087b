/*
 * Wraps a user-info reload in a refreshing flag that a pull-to-refresh indicator can watch. Every
 * state holder except refreshing goes unchanged to fetchUserInfo, which does the reload; this
 * function reads none of them itself.
 */
package com.lanritec.client.ui.mine

import androidx.compose.runtime.MutableState

import com.lanritec.client.data.network.ApiService

// Pull-to-refresh: flags refreshing while the user info is reloaded.
internal suspend fun refreshUserInfo(
    refreshing: MutableState<Boolean>,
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
    // Set before the suspending fetch so that refreshing stays true for the whole reload.
    refreshing.value = true
    fetchUserInfo(
        loading = loading,
        api = api,
        uid = uid,
        nickName = nickName,
        avatarUrl = avatarUrl,
        mobile = mobile,
        walletBalance = walletBalance,
        couponCount = couponCount,
        giftCardBalance = giftCardBalance,
        monthOrderCount = monthOrderCount,
        vipActive = vipActive,
        vipDiscount = vipDiscount,
        vipExpireTime = vipExpireTime,
        msg = msg
    )
    // Runs only when fetchUserInfo returns normally; an exception or cancellation leaves
    // refreshing true.
    refreshing.value = false
}
