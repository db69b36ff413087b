package com.lanritec.client.data.model

/**
 * The backend's reply envelope: code 200 is success; the error text comes in msg or message.
 */
data class ApiResponse<T>(
    val code: Int?,
    val msg: String? = null,
    val message: String? = null,
    val data: T? = null
)

/** The payload of a successful reply, null for an error reply. */
fun <T> ApiResponse<T>.unwrap(): T? = if (code == 200) data else null
