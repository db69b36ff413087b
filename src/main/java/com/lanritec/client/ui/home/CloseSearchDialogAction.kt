/*
 * Click action that hides the search dialog by setting its state to false.
 */
package com.lanritec.client.ui.home

import androidx.compose.runtime.MutableState

internal class CloseSearchDialogAction(
    private val showSearchDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSearchDialog.value = false
    }
}
