/*
 * Handles a login press: it checks the mobile number, the agreement checkbox and the password held
 * in Compose state, then calls the login API on a coroutine and reports the outcome. Each message
 * is written to toastState for the UI and also shown as an Android Toast. On success the tokens
 * are saved to TokenStore before onSuccess receives them.
 */
package com.lanritec.client.ui.mine

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lanritec.client.data.model.LoginRequest
import com.lanritec.client.data.model.unwrap
import com.lanritec.client.data.network.ApiService
import com.lanritec.client.data.storage.TokenStore
import com.lanritec.client.ui.auth.md5Lower

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoginClick(
    private val context: Context,
    private val scope: CoroutineScope,
    private val mobileState: MutableState<String>,
    private val toastState: MutableState<String>,
    private val agreedState: MutableState<Boolean>,
    private val passwordState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val tokenStore: TokenStore,
    private val onSuccess: (String, String?) -> Unit,
    private val api: ApiService,
) : () -> Unit {
    override fun invoke() {
        val mobile = mobileState.value
        // Only the length is checked, so any 11-character value passes this step.
        if (mobile.length != 11) {
            toastState.value = "请输入正确的手机号"
            Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return
        }
        if (!agreedState.value) {
            toastState.value = "请先勾选用户协议"
            Toast.makeText(context, "请先勾选用户协议", Toast.LENGTH_SHORT).show()
            return
        }
        // The order of checks decides the message: a 10-digit number with the box unchecked shows
        // only the phone-number message.
        if (passwordState.value.length < 6) {
            toastState.value = "密码至少6位"
            Toast.makeText(context, "密码至少6位", Toast.LENGTH_SHORT).show()
            return
        }
        loadingState.value = true
        scope.launch {
            // runCatching turns a thrown error into a failure result instead of ending the
            // coroutine.
            val result = runCatching {
                api.login(
                    LoginRequest(
                        mobile = mobileState.value,
                        password = md5Lower(passwordState.value),
                    ),
                )
            }
            result.onFailure { e ->
                val msg = "登录失败：${e.localizedMessage ?: "未知错误"}"
                toastState.value = msg
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
            val raw = result.getOrNull()
            // Loading is cleared on both paths, after any failure toast.
            loadingState.value = false

            val resp = raw?.unwrap()
            val token = resp?.token
            // Success needs both code 200 and a non-blank token; a 200 with a blank token falls to
            // the error branch and shows code=200.
            if (raw?.code == 200 && !token.isNullOrBlank()) {
                tokenStore.saveTokens(token, resp?.refreshToken)
                onSuccess(token, resp?.refreshToken)
                toastState.value = "登录成功"
                Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show()
            } else if (raw != null) {
                // Missing fields show as placeholders, so a null code prints code=- and msg falls
                // back to message, then to a fixed text.
                val code = raw.code ?: "-"
                val msg = raw.msg ?: raw.message ?: "未知"
                val errText = "登录失败 code=$code msg=$msg"
                toastState.value = errText
                Toast.makeText(context, errText, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
