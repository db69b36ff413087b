/*
 * Returns the content type for an index by applying contentType to items[idx].
 */
package com.lanritec.client.ui.home

internal class BannerRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
