package com.lanritec.client.ui.home

import android.content.Context
import android.content.Intent
import com.lanritec.client.data.storage.TokenStore
import com.lanritec.client.ui.auth.LoginActivity
import com.lanritec.client.ui.web.WebViewActivity

/**
 * Opens a page that needs the login: with a stored token the page gets it and the uuid; without
 * one LoginActivity opens, and after the login it opens the page itself.
 */
internal suspend fun openAuthedWebView(context: Context, tokenStore: TokenStore, url: String, title: String?) {
    val token = tokenStore.accessToken()
    if (token.isNullOrBlank()) {
        context.startActivity(
            Intent(context, LoginActivity::class.java)
                .putExtra("redirectUrl", url)
                .putExtra("redirectTitle", title)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        return
    }
    val uuid = tokenStore.uuid()
    val headers = mapOf("Authorization" to "Bearer $token", "token" to token, "uuid" to uuid)
    WebViewActivity.start(context, url, title, headers, token, uuid)
}
