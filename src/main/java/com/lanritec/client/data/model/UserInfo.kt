/*
 * Holds a user's profile and account counters; every property may be null.
 */
package com.lanritec.client.data.model

data class UserInfo(
    val uid: String?,
    val nickName: String?,
    val avatarUrl: String?,
    val mobile: String?,
    val couponCount: Int?,
    val giftBalance: Double?,
    val chargingCount: Int?
)
