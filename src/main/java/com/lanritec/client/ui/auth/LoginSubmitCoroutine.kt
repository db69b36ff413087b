/*
 * Sends the login or register request and turns its outcome into stored tokens, messages and the
 * logged-in callback. Register mode adds the confirmation, captcha code and uuid to the request,
 * while plain login sends them as null. A thrown exception is caught and shown, and a rejected
 * response is shown with its code and message. In register mode, either kind of failure fetches a
 * fresh captcha.
 */
package com.lanritec.client.ui.auth

import androidx.compose.runtime.MutableState
import com.lanritec.client.data.model.LoginRequest
import com.lanritec.client.data.model.unwrap
import com.lanritec.client.data.network.ApiService
import com.lanritec.client.data.storage.TokenStore

internal class LoginSubmitCoroutine(
    private val tokenStore: TokenStore,
    private val showMessage: (String) -> Unit,
    private val onLoggedIn: () -> Unit,
    private val api: ApiService,
    private val mobile: MutableState<String>,
    private val password: MutableState<String>,
    private val registerMode: MutableState<Boolean>,
    private val confirmPassword: MutableState<String>,
    private val captchaCode: MutableState<String>,
    private val captchaUuid: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val captchaImg: MutableState<String>,
) {
    suspend fun run() {
        // runCatching turns a thrown request error into a null resp after the failure message is
        // shown.
        val resp = runCatching {
            api.login(
                LoginRequest(
                    mobile = mobile.value,
                    password = md5Lower(password.value),
                    confirmPassword = if (registerMode.value) md5Lower(confirmPassword.value) else null,
                    captcha = if (registerMode.value) captchaCode.value else null,
                    uuid = if (registerMode.value) captchaUuid.value else null,
                )
            )
        }.onFailure {
            showMessage("登录失败：${it.localizedMessage ?: "未知错误"}")
        }.getOrNull()
        // Cleared whether the call threw or returned, before the result is examined.
        loading.value = false
        val body = resp?.unwrap()
        val token = body?.token
        // Success needs both code 200 and a non-blank token, so code 200 with an empty token still
        // counts as a failure.
        if (resp?.code == 200 && !token.isNullOrBlank()) {
            tokenStore.saveTokens(token, body?.refreshToken)
            showMessage(if (registerMode.value) "注册并登录成功" else "登录成功")
            onLoggedIn()
            return
        }
        // Skipped when resp is null, because the exception message was already shown above.
        if (resp != null) showMessage("登录失败 code=${resp.code ?: "-"} msg=${resp.msg ?: resp.message ?: "未知"}")
        // A failed registration invalidates the captcha, so fetch a new one
        if (registerMode.value) {
            loadCaptcha(showMessage, api, captchaUuid, captchaImg)
        }
    }
}
