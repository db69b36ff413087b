/*
 * Mirrors a WebView's load progress and page title into Compose state holders so the UI recomposes
 * as they change, and forwards page console output to Logcat. Each override updates state or logs
 * before calling the base class.
 */
package com.lanritec.client.ui.web

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class WebPageChromeClient(
    private val progressState: MutableState<Int>,
    private val titleState: MutableState<String>
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progressState.value = newProgress
        super.onProgressChanged(view, newProgress)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        if (!title.isNullOrBlank() && !title.startsWith("http", ignoreCase = true)) {
            titleState.value = title
        }
        super.onReceivedTitle(view, title)
    }

    /**
     * 捕获 H5 内部 console.xxx() 输出.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.let {
            Log.d("WebViewConsole", "${it.messageLevel()}/${it.sourceId()}:${it.lineNumber()} ${it.message()}")
        }
        return super.onConsoleMessage(consoleMessage)
    }
}
