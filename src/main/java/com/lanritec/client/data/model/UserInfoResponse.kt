/*
 * Pairs a status code and two text fields with nullable UserInfoData.
 */
package com.lanritec.client.data.model

data class UserInfoResponse(
    val code: Int?,
    val msg: String?,
    val message: String?,
    val data: UserInfoData?
)
