/*
 * Writes the typed password text unchanged into the shared password state.
 */
package com.lanritec.client.ui.mine

import androidx.compose.runtime.MutableState

internal class PasswordInputHandler(
    private val passwordState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        passwordState.value = text
    }
}
