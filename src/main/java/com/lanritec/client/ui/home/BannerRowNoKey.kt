/*
 * A function that returns null for every item it is passed.
 */
package com.lanritec.client.ui.home

internal object BannerRowNoKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
