/*
 * Callback that, when invoked, replaces the shared city text with a fixed literal; its string
 * argument is not read.
 */
package com.lanritec.client.ui.home

import androidx.compose.runtime.MutableState

private class PermissionCityText(
    private val cityText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(result: String) {
        cityText.value = "\u5f53\u524d\u4f4d\u7f6e"
    }
}
