/*
 * Binds a tab index to a selection callback, so invoking it calls onSelect(index).
 */
package com.lanritec.client.ui.home

internal class SortTabSelect(
    private val onSelect: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onSelect(index)
    }
}
