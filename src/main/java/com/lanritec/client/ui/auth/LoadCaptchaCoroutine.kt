/*
 * Holds the arguments for loadCaptcha so that a launched coroutine can call it later through run,
 * passing along the shared uuid and image states.
 */
package com.lanritec.client.ui.auth

import androidx.compose.runtime.MutableState
import com.lanritec.client.data.network.ApiService

internal class LoadCaptchaCoroutine(
    private val showMessage: (String) -> Unit,
    private val api: ApiService,
    private val captchaUuid: MutableState<String>,
    private val captchaImg: MutableState<String>,
) {
    suspend fun run() {
        loadCaptcha(showMessage, api, captchaUuid, captchaImg)
    }
}
