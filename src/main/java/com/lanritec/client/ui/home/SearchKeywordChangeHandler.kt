/*
 * Text change callback that writes each new value straight into searchKeyword.
 */
package com.lanritec.client.ui.home

import androidx.compose.runtime.MutableState

internal class SearchKeywordChangeHandler(
    private val searchKeyword: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        searchKeyword.value = it
    }
}
