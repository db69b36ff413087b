/*
 * Gives page JavaScript a getAuth call that returns token and uuid as a JSON string, taken from
 * the WebBootstrap on the WebView's tag when present, otherwise read from TokenStore.
 */
package com.lanritec.client.ui.web

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.ComponentActivity
import com.lanritec.client.data.storage.TokenStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

// H5 通过 window.AndroidBridge 调用的原生接口。
internal class AndroidBridge(
    activity: ComponentActivity,
    private val webView: WebView,
    private val tokenStore: TokenStore
) {
    /**
     * 把登录态交给页面：{"token": …, "uuid": …}。
     * 页面已加载时取 WebView 上的 WebBootstrap，否则读 TokenStore（JS 桥线程上阻塞读取）。
     */
    @JavascriptInterface
    fun getAuth(): String {
        val boot = webView.tag as? WebBootstrap
        // A WebBootstrap with a null token still falls through to the blocking read, and a null
        // stored token becomes an empty string.
        val token = boot?.token ?: runBlocking { tokenStore.accessToken() }.orEmpty()
        val uuid = boot?.uuid ?: tokenStore.uuidBlocking()
        return JSONObject().put("token", token).put("uuid", uuid).toString()
    }
}
