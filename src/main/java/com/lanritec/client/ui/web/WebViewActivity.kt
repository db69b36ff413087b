package com.lanritec.client.ui.web

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lanritec.client.data.network.NetworkModule
import com.lanritec.client.ui.theme.LanriTecTheme

// 承载网页的竖屏页面，参数通过 Intent extra 传入。
class WebViewActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Portrait is set here in code on every onCreate.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // A missing URL reaches WebPageScreen as an empty string, not null.
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE)
        @Suppress("UNCHECKED_CAST")
        val headers = intent.getSerializableExtra(EXTRA_HEADERS) as? HashMap<String, String>
        val injectToken = intent.getStringExtra(EXTRA_INJECT_TOKEN)
        val injectUuid = intent.getStringExtra(EXTRA_INJECT_UUID)
        val tokenStore = NetworkModule.tokenStore(applicationContext)

        setContent {
            LanriTecTheme {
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
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                // A null title is still put; the screen falls back to its default title.
                putExtra(EXTRA_TITLE, title)
                // putExtra needs a Serializable value, so the map is copied into a HashMap;
                // onCreate casts the extra back to exactly HashMap.
                if (headers != null) putExtra(EXTRA_HEADERS, HashMap(headers))
                if (!injectToken.isNullOrBlank()) putExtra(EXTRA_INJECT_TOKEN, injectToken)
                if (!injectUuid.isNullOrBlank()) putExtra(EXTRA_INJECT_UUID, injectUuid)
            }
            context.startActivity(intent)
        }
    }
}
