/*
 * Validates the login form and, when every check passes, hands the request to LoginSubmitCoroutine
 * in the given scope. The checks run in order and stop at the first failure with a message, so
 * only one problem is shown at a time. The last three checks apply only in register mode. The
 * loading flag is raised before launching and is cleared by the coroutine.
 */
package com.lanritec.client.ui.auth

import androidx.compose.runtime.MutableState
import com.lanritec.client.data.network.ApiService
import com.lanritec.client.data.storage.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoginSubmitAction(
    private val showMessage: (String) -> Unit,
    private val scope: CoroutineScope,
    private val mobile: MutableState<String>,
    private val agreed: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val registerMode: MutableState<Boolean>,
    private val confirmPassword: MutableState<String>,
    private val captchaCode: MutableState<String>,
    private val captchaUuid: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val tokenStore: TokenStore,
    private val onLoggedIn: () -> Unit,
    private val api: ApiService,
    private val captchaImg: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Only the length is checked here, so any 11-character mobile passes this step.
        if (mobile.value.length != 11) return showMessage("请输入正确的手机号")
        if (!agreed.value) return showMessage("请先勾选用户协议")
        if (password.value.length < 6) return showMessage("密码至少6位")
        // A confirmation shorter than 6 hits this message before the mismatch check below is
        // reached.
        if (registerMode.value && confirmPassword.value.length < 6) return showMessage("请确认密码")
        if (registerMode.value && password.value != confirmPassword.value) return showMessage("两次输入密码不一致")
        if (registerMode.value && (captchaCode.value.isBlank() || captchaUuid.value.isBlank())) return showMessage("请先输入图形验证码")
        // Set before launch so the UI shows loading while the request is in flight.
        loading.value = true
        scope.launch {
            LoginSubmitCoroutine(
                tokenStore, showMessage, onLoggedIn, api, mobile, password, registerMode, confirmPassword, captchaCode,
                captchaUuid, loading, captchaImg
            ).run()
        }
    }
}
