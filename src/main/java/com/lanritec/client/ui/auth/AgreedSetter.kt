/*
 * Adapts a Compose boolean state into a callback that overwrites its value.
 */
package com.lanritec.client.ui.auth

import androidx.compose.runtime.MutableState

internal class AgreedSetter(
    private val agreed: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        agreed.value = value
    }
}
