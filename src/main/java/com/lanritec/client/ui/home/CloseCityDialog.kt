/*
 * Callback object that hides the city dialog by writing false to the shared state it holds.
 */
package com.lanritec.client.ui.home

import androidx.compose.runtime.MutableState

internal class CloseCityDialog(
    private val showCityDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCityDialog.value = false
    }
}
