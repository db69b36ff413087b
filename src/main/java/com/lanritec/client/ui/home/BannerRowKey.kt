/*
 * Gives a lazy-list item key by applying key to items[idx].
 */
package com.lanritec.client.ui.home

internal class BannerRowKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
