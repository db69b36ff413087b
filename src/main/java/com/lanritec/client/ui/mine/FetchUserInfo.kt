/*
 * Loads the user's data in two steps, first the user info and then the membership, writing each
 * state as soon as its reply is good. A failed user reply returns before the membership call is
 * made. A failed membership reply leaves the user fields already written. loading is cleared in
 * finally on every path, and cancellation is rethrown so that it is not reported in msg.
 */
package com.lanritec.client.ui.mine

import androidx.compose.runtime.MutableState

import com.lanritec.client.data.network.ApiService

import kotlinx.coroutines.CancellationException

/**
 * 拉取个人信息与会员信息：成功时写入各状态；出错时 msg 为后端的提示（msg，否则 message）。
 * The month's order count is the user's chargingCount.
 */
internal suspend fun fetchUserInfo(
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
    loading.value = true
    // Clears the message from an earlier run so that only this run's error shows.
    msg.value = null
    try {
        val userResp = api.userInfo()
        val data = userResp.data
        if (userResp.code != 200 || data == null) {
            msg.value = userResp.msg ?: userResp.message ?: "获取用户信息失败"
            return
        }
        val user = data.userInfo
        uid.value = user?.uid
        nickName.value = user?.nickName ?: ""
        avatarUrl.value = user?.avatarUrl
        mobile.value = user?.mobile ?: ""
        walletBalance.value = data.balance ?: 0.0
        // Counts prefer the top-level field and fall back to the nested user's. For example,
        // data.couponCount null with user.couponCount 3 gives 3, and both null gives 0.
        couponCount.value = data.couponCount ?: user?.couponCount ?: 0
        giftCardBalance.value = data.giftBalance ?: user?.giftBalance ?: 0.0
        monthOrderCount.value = data.chargingCount ?: user?.chargingCount ?: 0

        val vipResp = api.vipInfo()
        if (vipResp.code != 200) {
            msg.value = vipResp.msg ?: vipResp.message ?: "获取会员信息失败"
            return
        }
        // No discount (1.0) and no expiry while the membership is not active.
        vipActive.value = vipResp.data?.active == true
        vipDiscount.value = vipResp.data?.serviceDiscount ?: 1.0
        vipExpireTime.value = vipResp.data?.expireTime ?: ""
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other failure puts the exception's text into msg, with a fallback when it has none.
        msg.value = "获取用户信息失败：${e.localizedMessage ?: "未知错误"}"
    } finally {
        loading.value = false
    }
}
