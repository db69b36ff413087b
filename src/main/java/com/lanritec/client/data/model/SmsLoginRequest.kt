/*
 * Pairs a mobile number with its verification code; neither may be null.
 */
package com.lanritec.client.data.model

data class SmsLoginRequest(
    val mobile: String,
    val verCode: String
)
