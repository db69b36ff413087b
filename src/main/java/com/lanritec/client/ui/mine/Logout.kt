/*
 * Logs the user out by clearing the stored tokens, then putting each profile state holder back to
 * its signed-out value. Finally it reports the result through showMessage. The msg state is not
 * part of this reset.
 */
package com.lanritec.client.ui.mine

import androidx.compose.runtime.MutableState

import com.lanritec.client.data.storage.TokenStore

/** 退出登录：清除 token 并重置用户信息状态 */
internal suspend fun logout(
    tokenStore: TokenStore,
    showMessage: (String) -> Unit,
    access: MutableState<String?>,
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
    vipExpireTime: MutableState<String>
) {
    // Tokens are cleared before any state is reset, so the stored session is gone first.
    tokenStore.clearTokens()
    access.value = null
    uid.value = null
    // The nickname becomes the tap-to-log-in prompt rather than an empty string.
    nickName.value = "点击登录"
    avatarUrl.value = null
    mobile.value = ""
    walletBalance.value = 0.0
    couponCount.value = 0
    giftCardBalance.value = 0.0
    monthOrderCount.value = 0
    vipActive.value = false
    // The discount resets to 1.0, not 0.0 like the other numeric fields.
    vipDiscount.value = 1.0
    vipExpireTime.value = ""
    showMessage("已退出登录")
}
