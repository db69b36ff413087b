/*
 * Returns a click action that opens the discount page through the suspending authenticated web
 * opener.
 */
package com.lanritec.client.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each call launches a new coroutine in scope, so repeated taps start repeated opens.
 */
internal fun OpenDiscountAction(
    scope: CoroutineScope,
    openAuthedWeb: suspend (url: String, title: String?) -> Unit
): () -> Unit = {
    scope.launch { openAuthedWeb("https://app.example/#/pages/discount/discount", "卡券中心") }
}
