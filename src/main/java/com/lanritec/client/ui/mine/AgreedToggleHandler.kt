/*
 * Stores the checkbox's checked value into the shared agreement state on each toggle.
 */
package com.lanritec.client.ui.mine

import androidx.compose.runtime.MutableState

internal class AgreedToggleHandler(
    private val agreedState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        agreedState.value = checked
    }
}
