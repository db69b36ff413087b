/*
 * Shows one web page in a portrait WebView with a title bar, a load progress bar, a dimming
 * spinner overlay and a close button. WebViewActivity.start packs the URL, title, headers and
 * optional token and uuid into Intent extras, and onCreate reads them back and hands them to
 * WebPageScreen. On the first compose update with a non-blank URL, the screen takes token and uuid
 * from the extras or else from TokenStore, writes them as cookies for three domains, and calls
 * loadUrl once every cookie callback has fired or 200 ms have passed, whichever comes first. It
 * also builds a storage-seeding script and attaches it to the WebView's tag as a WebBootstrap.
 */
package com.lanritec.client.ui.web

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanritec.client.data.network.NetworkModule
import com.lanritec.client.data.storage.TokenStore
import com.lanritec.client.ui.theme.LanriTecTheme
import kotlinx.coroutines.runBlocking

// 承载网页的竖屏页面，参数通过 Intent extra 传入。
class WebViewActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // A missing URL becomes an empty string, which WebPageScreen treats as nothing to load
        // because its update step requires a non-blank URL.
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE)
        // start stores headers as a HashMap, and the as? cast yields null when the extra is absent
        // or of another type.
        @Suppress("UNCHECKED_CAST")
        val headers = intent.getSerializableExtra(EXTRA_HEADERS) as? HashMap<String, String>
        // These extras exist only when start got a non-blank value, so null here makes
        // WebPageScreen fall back to the values in TokenStore.
        val injectToken = intent.getStringExtra(EXTRA_INJECT_TOKEN)
        val injectUuid = intent.getStringExtra(EXTRA_INJECT_UUID)
        val tokenStore = NetworkModule.tokenStore(applicationContext)

        setContent {
            LanriTecTheme {
                // A null or blank title shows "网页" until titleState is changed; onBack finishes
                // the activity.
                WebPageScreen(
                    activity = this@WebViewActivity,
                    title = if (title.isNullOrBlank()) "网页" else title,
                    url = url,
                    headers = headers,
                    injectToken = injectToken,
                    injectUuid = injectUuid,
                    tokenStore = tokenStore,
                    onBack = { finish() }
                )
            }
        }
    }

    /**
     * Extra keys shared by start and onCreate; both sides must use these same constants.
     */
    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_HEADERS = "extra_headers"
        private const val EXTRA_INJECT_TOKEN = "extra_inject_token"
        private const val EXTRA_INJECT_UUID = "extra_inject_uuid"

        /**
         * 跳转到 WebViewActivity。
         * injectToken / injectUuid 为空白时不放入 Intent。
         */
        fun start(
            context: Context,
            url: String,
            title: String? = null,
            headers: Map<String, String>? = null,
            injectToken: String? = null,
            injectUuid: String? = null
        ) {
            // The title is put even when null, so onCreate reads null and applies the fallback;
            // headers are copied into a HashMap so putExtra takes them as a Serializable, matching
            // the cast in onCreate.
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_TITLE, title)
                if (headers != null) putExtra(EXTRA_HEADERS, HashMap(headers))
                if (!injectToken.isNullOrBlank()) putExtra(EXTRA_INJECT_TOKEN, injectToken)
                if (!injectUuid.isNullOrBlank()) putExtra(EXTRA_INJECT_UUID, injectUuid)
            }
            context.startActivity(intent)
        }
    }
}

/**
 * State is held in remember, so the WebView is created once and the load starts only once; system
 * back walks WebView history before closing.
 */
@Composable
internal fun WebPageScreen(
    activity: ComponentActivity,
    title: String,
    url: String,
    headers: Map<String, String>? = null,
    injectToken: String? = null,
    injectUuid: String? = null,
    tokenStore: TokenStore,
    onBack: () -> Unit
) {
    // progressState is handed to WebPageChromeClient; 1..99 shows the linear bar, 0..99 shows the
    // overlay spinner, so at 100 both disappear.
    val progressState = remember { mutableStateOf(0) }
    val titleState = remember { mutableStateOf(title) }
    // Guards the update block, which reruns on recomposition, so cookies are written and loadUrl
    // is called only once.
    val loadedState = remember { mutableStateOf(false) }
    // Filled in by the factory so BackHandler can reach the WebView; it stays null until the
    // factory runs.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    val density = LocalDensity.current
    val statusBarHeight = WindowInsets.statusBars.getTop(density)
    val toolbarHeight = 48.dp
    val iconSize = 40.dp
    val topPadding = with(density) { statusBarHeight.toDp() }
    val iconTopOffset = (toolbarHeight - iconSize) / 2
    // Example: a 24dp status bar gives 24 + (48 - 40) / 2 - 10 = 18dp; a status bar under 6dp is
    // clamped to 0dp.
    val adjustedTopPadding = (topPadding + iconTopOffset - 10.dp).coerceAtLeast(0.dp)
    // Goes back in page history when possible, otherwise closes the screen.
    BackHandler {
        val webView = webViewState.value
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
        } else {
            onBack()
        }
    }
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The toolbar that the close button sits in: the page's title, as the chrome client reports it.
            Box(Modifier.fillMaxWidth().padding(top = topPadding).height(toolbarHeight), contentAlignment = Alignment.Center) {
                // 56dp side padding keeps the title clear of the 40dp close button plus its 12dp
                // end padding (52dp).
                Text(titleState.value, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 56.dp))
            }
            if (progressState.value in 1..99) {
                LinearProgressIndicator(
                    progress = progressState.value / 100f,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // factory runs once to build the WebView; update runs after it and again on each
            // recomposition.
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.cacheMode = WebSettings.LOAD_DEFAULT
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                        webChromeClient = WebPageChromeClient(progressState, titleState)
                        webViewClient = WebPageViewClient(activity, url)
                        // Exposes AndroidBridge to page scripts under the global name
                        // AndroidBridge, giving it the activity, this WebView and the token store.
                        addJavascriptInterface(AndroidBridge(activity, this, tokenStore), "AndroidBridge")
                        webViewState.value = this
                    }
                },
                update = { webView ->
                    if (url.isNotBlank() && !loadedState.value) {
                        loadedState.value = true
                        // An injected token wins; otherwise runBlocking waits for the stored
                        // access token, and null becomes an empty string.
                        val token = injectToken ?: runBlocking { tokenStore.accessToken() }.orEmpty()
                        // uuid() is used without orEmpty, so it yields a non-null String here.
                        val uuid = injectUuid ?: runBlocking { tokenStore.uuid() }
                        val headerMap = HashMap<String, String>()
                        // A blank token sends neither the token nor the Bearer Authorization
                        // header.
                        if (token.isNotBlank()) {
                            headerMap["token"] = token
                            headerMap["Authorization"] = "Bearer $token"
                        }
                        if (uuid.isNotBlank()) {
                            headerMap["uuid"] = uuid
                        }
                        val cookieManager = CookieManager.getInstance()
                        cookieManager.setAcceptCookie(true)
                        // Third-party cookies are enabled only for this WebView instance.
                        cookieManager.setAcceptThirdPartyCookies(webView, true)
                        val domains = listOf(
                            "wallet.appsite.example",
                            "appsite.example",
                            "appsite-alt.example"
                        )
                        // pending counts outstanding setCookie callbacks; startedLoad makes
                        // finishLoad run at most once, since both the last callback and the 200ms
                        // timer may call it.
                        var pending = 0
                        var startedLoad = false
                        val mainHandler = Handler(Looper.getMainLooper())

                        // Flushes cookies to storage and logs only whether cookies, token and
                        // headers are present, never their values, before loading.
                        fun finishLoad() {
                            if (startedLoad) return
                            startedLoad = true
                            cookieManager.flush()
                            domains.forEach { domain ->
                                val cookies = if (cookieManager.getCookie("https://$domain") == null) "<none>" else "<set>"
                                Log.d("WebViewActivity", "cookies for $domain -> $cookies")
                            }
                            val tokenPreview = if (token.isBlank()) "<empty>" else "<set>"
                            // Only the first 10 characters of the uuid reach the log.
                            val uuidPreview = uuid.take(10)
                            val cookieDomains = domains.joinToString()
                            Log.d(
                                "WebViewActivity",
                                "loadUrl url=$url token=$tokenPreview uuid=$uuidPreview headers=${headerMap.keys} cookiesFor=$cookieDomains"
                            )
                            // Headers are passed only when the map holds something, so an empty
                            // token and uuid load the bare URL.
                            if (headerMap.isNotEmpty()) {
                                webView.loadUrl(url, headerMap)
                            } else {
                                webView.loadUrl(url)
                            }
                        }

                        // pending rises before the write starts, and the callback that brings it
                        // back to 0 triggers the load.
                        fun setCookie(domain: String, cookie: String) {
                            pending += 1
                            cookieManager.setCookie("https://$domain", cookie) {
                                pending -= 1
                                if (pending == 0) {
                                    finishLoad()
                                }
                            }
                        }

                        // With both token and uuid set, each of the three domains gets two
                        // cookies, so six callbacks must return before loading; with both blank
                        // nothing is written and pending stays 0.
                        domains.forEach { domain ->
                            if (token.isNotBlank()) {
                                setCookie(domain, "token=$token; Path=/; Domain=$domain")
                            }
                            if (uuid.isNotBlank()) {
                                setCookie(domain, "uuid=$uuid; Path=/; Domain=$domain")
                            }
                        }
                        // 所有 cookie 写入回调完成后加载页面；200ms 后兜底加载
                        if (pending == 0) finishLoad()
                        // Fallback: loads after 200ms even if some cookie callbacks have not
                        // returned.
                        mainHandler.postDelayed({
                            if (!startedLoad) finishLoad()
                        }, 200)
                        // Single quotes are escaped so the values fit in JS string literals; an
                        // empty token makes the script do nothing, otherwise it writes the token
                        // under 10 keys, the uuid under 6 and a boolean login flag under 2, into
                        // both localStorage and sessionStorage, swallowing any error.
                        val js = """
                        try{
                          var t='${token.replace("'", "\\'")}';
                          var u='${uuid.replace("'", "\\'")}';
                          var has = !!t;
                          if(has){
                            var setKv=function(k,v){try{localStorage.setItem(k,v);sessionStorage.setItem(k,v);}catch(e){}};
                            ['token','loc_token','loc_access','loc_access2','loc_access3','loc_auth','loc_auth2','sess_token'].forEach(function(k){setKv(k,t)});
                            ['uuid','loc_uuid','loc_uuid2','sess_uuid'].forEach(function(k){setKv(k,u)});
                            var loginFlag=JSON.stringify({type:'boolean',data:true});
                            ['access_token_key','access_token_key_dev'].forEach(function(k){setKv(k,t)});
                            ['uuid_key','uuid_key_dev'].forEach(function(k){setKv(k,u)});
                            ['has_login_key','has_login_key_dev'].forEach(function(k){setKv(k, loginFlag)});
                          }
                        }catch(e){}
                    """.trimIndent()
                        // The script is not run here; it is kept on the WebView's tag with the
                        // URL, token and uuid, and loginRecoveryDone starts false.
                        webView.tag = WebBootstrap(js, url, token, uuid)
                    }
                },
                modifier = Modifier.weight(1f)
            )
        }
        // The overlay covers the whole screen from the initial 0 until progress reaches 100.
        if (progressState.value in 0..99) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }
        // The close button calls onBack directly, so unlike system back it skips WebView history.
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = adjustedTopPadding, end = 12.dp)
                .size(iconSize),
            content = {
                Icon(imageVector = Icons.Filled.Close, contentDescription = null)
            }
        )
    }
}
