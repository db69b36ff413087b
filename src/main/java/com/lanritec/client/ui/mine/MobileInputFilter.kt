/*
 * Keeps only digits from input and caps them at eleven, so "138-0013 8000x" becomes "13800138000".
 */
package com.lanritec.client.ui.mine

import androidx.compose.runtime.MutableState

internal class MobileInputFilter(
    private val mobileState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        val filtered = input.filter { it.isDigit() }
        mobileState.value = filtered.take(11)
    }
}
