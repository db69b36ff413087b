/*
 * Lets a non-suspending callback start captcha loading by launching a coroutine in the given
 * scope. That coroutine runs LoadCaptchaCoroutine with the shared uuid and image states.
 */
package com.lanritec.client.ui.auth

import androidx.compose.runtime.MutableState
import com.lanritec.client.data.network.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CaptchaLoadLauncher(
    private val scope: CoroutineScope,
    private val showMessage: (String) -> Unit,
    private val api: ApiService,
    private val captchaUuid: MutableState<String>,
    private val captchaImg: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once and the load runs later; each call launches its own coroutine, so
        // repeated taps can overlap.
        scope.launch {
            LoadCaptchaCoroutine(showMessage, api, captchaUuid, captchaImg).run()
        }
    }
}
