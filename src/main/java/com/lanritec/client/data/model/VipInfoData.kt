/*
 * Holds an active flag, a service discount and an expiry string, all nullable.
 */
package com.lanritec.client.data.model

data class VipInfoData(
    val active: Boolean?,
    val serviceDiscount: Double?,
    val expireTime: String?
)
