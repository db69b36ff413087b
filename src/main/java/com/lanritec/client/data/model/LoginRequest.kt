package com.lanritec.client.data.model

/** Login with an md5 password; with confirmPassword, captcha and uuid set it registers the mobile first. */
data class LoginRequest(
    val mobile: String,
    val password: String,
    val confirmPassword: String? = null,
    val captcha: String? = null,
    val uuid: String? = null
)
