package com.lanritec.client.ui.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanritec.client.BackendTest
import com.lanritec.client.ui.home.openAuthedWebView
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The web page as the other screens start it, and the client's URL rules. */
@RunWith(AndroidJUnit4::class)
class WebPageTest : BackendTest() {
    @get:Rule val rule = createEmptyComposeRule()
    private val page = "https://wallet.appsite.example/#/pages/tabbar/mine/my"
    private lateinit var activity: WebViewActivity
    private lateinit var web: WebView
    private val client get() = shadowOf(web).webViewClient

    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }

    /** Starts WebViewActivity through [start] from another activity, as the app does, and finds its WebView. */
    private fun open(start: (Context) -> Unit) {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(host)
        ActivityScenario.launch<WebViewActivity>(shadowOf(host).nextStartedActivity).onActivity { activity = it }
        rule.waitForIdle()
        web = activity.window.decorView.webView()!!
    }

    private fun auth() = JSONObject((shadowOf(web).getJavascriptInterface("AndroidBridge") as AndroidBridge).getAuth())

    private fun override(url: String) = client.shouldOverrideUrlLoading(web, Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest)

    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    @Test fun loadsWithTheLoginAndTheBridgeHandsItToThePage() {
        val token = logIn()
        open { runBlocking { openAuthedWebView(it, tokenStore, page, "我的") } }
        val uuid = runBlocking { tokenStore.uuid() }
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        assertEquals(mapOf("token" to token, "Authorization" to "Bearer $token", "uuid" to uuid), shadowOf(web).lastAdditionalHttpHeaders)
        assertTrue(CookieManager.getInstance().getCookie("https://appsite-alt.example").contains("token=$token"))
        assertEquals(token, auth().getString("token"))
        assertEquals(uuid, auth().getString("uuid"))
    }

    @Test fun withoutATokenLoadsWithoutTheLoginAndTheCloseButtonCloses() {
        open { WebViewActivity.start(it, page, "在线客服") }
        assertEquals(setOf("uuid"), shadowOf(web).lastAdditionalHttpHeaders.keys)
        assertEquals("", auth().getString("token"))
        rule.onNode(hasClickAction()).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test fun progressAndTitleFollowThePageAndBackGoesBackThenCloses() {
        open { WebViewActivity.start(it, page) }
        rule.onNodeWithText("网页").assertExists()
        shadowOf(web).webChromeClient.onReceivedTitle(web, "我的钱包")
        rule.onNodeWithText("我的钱包").assertExists()
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f))).assertCountEquals(1)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertCountEquals(0)
        shadowOf(web).pushEntryToHistory(page)
        shadowOf(web).pushEntryToHistory("$page?tab=2")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test fun urlRules() {
        open { WebViewActivity.start(it, page) }
        assertFalse(override("https://app.example/#/pages/index"))
        // Without a token the H5 login page itself loads, so the user can sign in there.
        assertFalse(override("https://wallet.appsite.example/#/pages/passport/login"))
        assertTrue(override("tel:4000000000"))
        assertEquals(Intent.ACTION_DIAL to "tel:4000000000", started().let { it.action to it.dataString })
        assertTrue(override("intent://pay#Intent;scheme=upwrp;action=android.intent.action.VIEW;end"))
        assertEquals("upwrp://pay", started().dataString)
        assertTrue(override("weixin://wap/pay?prepayid=1"))
        assertEquals("weixin://wap/pay?prepayid=1", started().dataString)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(override("alipays://platformapi/startapp"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("未能拉起支付宝"))
        assertTrue(override("http://wallet.appsite.example/#/pages/order"))
        assertEquals("https://wallet.appsite.example/#/pages/order", shadowOf(web).lastLoadedUrl)
        assertTrue(override("http://wallet.appsite.example/pages/pay/recharge"))
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        assertFalse(activity.isFinishing)
        client.onPageStarted(web, "https://wallet.appsite.example/#/pages/pay/recharge?payResult=success", null)
        assertTrue(activity.isFinishing)
    }

    @Test fun theLoginPageRecoversOnceAndReloadsTheOriginalPage() {
        logIn()
        open { runBlocking { openAuthedWebView(it, tokenStore, page, null) } }
        val login = "https://wallet.appsite.example/#/pages/passport/login"
        web.loadUrl(login)
        client.onPageFinished(web, login)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        web.loadUrl(login)
        client.onPageFinished(web, login)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(login, shadowOf(web).lastLoadedUrl)
        assertFalse(override(login))
    }
}
