/*
 * Returns a click action that opens the customer-service page directly in WebViewActivity, not
 * through the authenticated opener.
 */
package com.lanritec.client.ui.home

import android.content.Context

import com.lanritec.client.ui.web.WebViewActivity

internal fun OpenCustomerServiceAction(
    context: Context
): () -> Unit = {
    WebViewActivity.start(context, "https://app.example/#/pages/kefu/kefu", "在线客服")
}
