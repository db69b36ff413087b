/*
 * Callback that sets cityText to a fixed label, whatever string it receives.
 */
package com.lanritec.client.ui.home

import androidx.compose.runtime.MutableState

internal class LocationResultHandler(
    private val cityText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        cityText.value = "当前位置"
    }
}
