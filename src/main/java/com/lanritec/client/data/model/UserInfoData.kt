/*
 * Wraps a nullable UserInfo with a balance and counters, all nullable.
 */
package com.lanritec.client.data.model

data class UserInfoData(
    val userInfo: UserInfo?,
    val balance: Double?,
    val couponCount: Int?,
    val giftBalance: Double?,
    val chargingCount: Int?
)
