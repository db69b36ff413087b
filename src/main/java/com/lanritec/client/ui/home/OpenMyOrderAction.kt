/*
 * Returns a click action that opens the order page through the suspending authenticated web
 * opener.
 */
package com.lanritec.client.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens the same page and title as the top bar's second tap.
 */
internal fun OpenMyOrderAction(
    scope: CoroutineScope,
    openAuthedWeb: suspend (url: String, title: String?) -> Unit
): () -> Unit = {
    scope.launch { openAuthedWeb("https://app.example/#/pages/tabbar/mine/myOrder", "我的订单") }
}
