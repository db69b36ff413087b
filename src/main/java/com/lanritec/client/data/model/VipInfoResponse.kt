/*
 * Pairs a status code and two text fields with nullable VipInfoData.
 */
package com.lanritec.client.data.model

data class VipInfoResponse(
    val code: Int?,
    val msg: String?,
    val message: String?,
    val data: VipInfoData?
)
