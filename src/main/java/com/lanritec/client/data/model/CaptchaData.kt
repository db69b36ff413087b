package com.lanritec.client.data.model

/** A picture captcha: its id, and the picture as base64 (optionally a data: URL). */
data class CaptchaData(
    val uuid: String?,
    val img: String?
)
