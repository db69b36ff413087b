/*
 * Holds login tokens; both are nullable, and refreshToken defaults to null.
 */
package com.lanritec.client.data.model

data class LoginResponse(
    val token: String?,
    val refreshToken: String? = null
)
