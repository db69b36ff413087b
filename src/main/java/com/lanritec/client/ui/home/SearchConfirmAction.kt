/*
 * Confirm action that posts the current keyword to the toast state as a search message, then
 * closes the search dialog.
 */
package com.lanritec.client.ui.home

import androidx.compose.runtime.MutableState

internal class SearchConfirmAction(
    private val searchKeyword: MutableState<String>,
    private val toast: MutableState<String?>,
    private val showSearchDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        toast.value = "搜索：${searchKeyword.value}"
        showSearchDialog.value = false
    }
}
