/*
 * Steers a WebView through a wallet web app. On page start and page finish it closes the hosting
 * activity once a recharge URL reports payResult=success. On target pages it injects scripts that
 * sync native auth, and, once per WebBootstrap, it sends a login page back to the original page
 * when a token exists. The WebBootstrap is read from the WebView's tag, so the caller must attach
 * it before loading. shouldOverrideUrlLoading finishes the activity on success URLs, upgrades http
 * on the target host to https, and hands tel, intent and payment or social schemes to other apps
 * instead of loading them.
 */
package com.lanritec.client.ui.web

import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity

internal class WebPageViewClient(
    private val activity: ComponentActivity,
    private val pageUrl: String
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Log.d("WebViewActivity", "onPageStarted url=$url")
        super.onPageStarted(view, url, favicon)
        // A page is a target when its URL contains the wallet host in any case, and only target
        // pages get the injected scripts.
        val isTarget = !url.isNullOrEmpty() && url.contains("wallet.appsite.example", true)
        // This check runs before any script, so a recharge URL carrying payResult=success finishes
        // the activity and skips injection. Both substrings must be present, and case is ignored.
        if (!url.isNullOrEmpty() && url.contains("/pages/pay/recharge", true) && url.contains("payResult=success", true)) {
            Log.d("WebViewActivity", "pay success onPageStarted, closing webview")
            activity.finish()
            return
        }
        // A missing tag, or a tag of another type, gives null. That skips only the bootstrap
        // script, not the close and auth scripts.
        val boot = view?.tag as? WebBootstrap
        if (isTarget) {
            boot?.js?.takeIf { it.isNotBlank() }?.let { view?.evaluateJavascript(it, null) }
            // This is the in-page form of the success check. It parses the hash route and calls
            // window.nativeClose only when payResult is exactly 'success', and it swallows any
            // error, such as a URL that fails to parse.
            val closeOnSuccess = """
                (function(){
                  try{
                    var href = location.href || '';
                    if(href.indexOf('/#/pages/pay/recharge')>=0){
                      var params = new URL(href).searchParams;
                      var payResult = params.get('payResult');
                      if(payResult === 'success'){
                        console.log('native_pay_success_close');
                        window.nativeClose && window.nativeClose();
                      }
                    }
                  }catch(e){}
                })();
            """.trimIndent()
            // The close check runs first, then the auth sync. The sync calls AndroidBridge.getAuth
            // and then syncNativeAuth if it is defined; without the bridge it logs
            // androidBridge_missing to the page console.
            view?.evaluateJavascript(closeOnSuccess, null)
            // 页面开始加载时即触发同步
            view?.evaluateJavascript(
                "if(window.AndroidBridge&&AndroidBridge.getAuth){AndroidBridge.getAuth();" +
                    "if(window.syncNativeAuth){try{syncNativeAuth();}catch(e){}}}else{console.log('androidBridge_missing');}"
            ) { }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        Log.d("WebViewActivity", "onPageFinished url=$url")
        super.onPageFinished(view, url)
        val isTarget = !url.isNullOrEmpty() && url.contains("wallet.appsite.example", true)
        val boot = view?.tag as? WebBootstrap
        if (!url.isNullOrEmpty() && url.contains("/pages/pay/recharge", true) && url.contains("payResult=success", true)) {
            Log.d("WebViewActivity", "pay success onPageFinished, closing webview")
            activity.finish()
            return
        }
        // Recovery needs a tagged bootstrap with a non-blank token and originUrl, and it must not
        // have run yet. The flag is set before reloading, so a reload that lands on login again is
        // let through instead of repeating.
        if (!url.isNullOrEmpty() && url.contains("/pages/passport/login", true) && boot != null) {
            if (boot.token.isNotBlank() && boot.originUrl.isNotBlank() && !boot.loginRecoveryDone) {
                boot.loginRecoveryDone = true
                view?.evaluateJavascript("if(window.AndroidBridge&&AndroidBridge.getAuth){AndroidBridge.getAuth();}", null)
                // The reload of originUrl is posted 150 ms after the getAuth script has been
                // queued.
                view?.postDelayed({ view?.loadUrl(boot.originUrl) }, 150)
                return
            }
        }
        // These are the same close and auth injections as in onPageStarted, repeated once the page
        // has finished loading.
        if (isTarget) {
            val closeOnSuccess = """
                (function(){
                  try{
                    var href = location.href || '';
                    if(href.indexOf('/#/pages/pay/recharge')>=0){
                      var params = new URL(href).searchParams;
                      var payResult = params.get('payResult');
                      if(payResult === 'success'){
                        console.log('native_pay_success_close');
                        window.nativeClose && window.nativeClose();
                      }
                    }
                  }catch(e){}
                })();
            """.trimIndent()
            view?.evaluateJavascript(closeOnSuccess, null)
            view?.evaluateJavascript(
                "if(window.AndroidBridge&&AndroidBridge.getAuth){AndroidBridge.getAuth();" +
                    "if(window.syncNativeAuth){try{syncNativeAuth();}catch(e){}}}else{console.log('androidBridge_missing');}"
            ) { }
        }
    }

    /**
     * 拦截并处理常见非 http(s) 协议：
     * - tel: 打开拨号
     * - intent: 让系统解析并拉起对应应用
     * - 第三方支付/社交：alipays://, alipay://, weixin://, mqqapi://
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // The order matters. Success checks and the https upgrade come before scheme dispatch, and
        // login recovery comes last. Returning true cancels the WebView's own navigation, and
        // false lets it load.
        val u = request?.url
        Log.d("WebViewActivity", "shouldOverrideUrlLoading url=$u")
        val raw = u?.toString().orEmpty()
        if (raw.contains("/pages/pay/recharge", true) && raw.contains("payResult=success", true)) {
            Log.d("WebViewActivity", "pay success detected via url, closing webview")
            activity.finish()
            return true
        }
        // getQueryParameter reads only the query part of the URL. A missing payResult gives null,
        // which fails equals, so control falls through.
        if (u != null && u.toString().contains("/pages/pay/recharge", true)) {
            val result = u.getQueryParameter("payResult")
            if (result.equals("success", true)) {
                Log.d("WebViewActivity", "pay success detected, closing webview")
                activity.finish()
                return true
            }
        }
        // An http link to the wallet host whose encoded path contains the recharge route is sent
        // to the https mine page instead of being upgraded.
        if (u != null && u.scheme.equals("http", true) && u.host.equals("wallet.appsite.example", true)) {
            val path = u.encodedPath
            if (path != null && path.contains("/pages/pay/recharge")) {
                view?.loadUrl("https://wallet.appsite.example/#/pages/tabbar/mine/my")
                return true
            }
        }
        if (u != null && u.scheme.equals("http", true) && u.host.equals("wallet.appsite.example", true)) {
            val httpsUrl = u.toString().replaceFirst("http://", "https://")
            view?.loadUrl(httpsUrl)
            return true
        }
        if (u != null && u.scheme.equals("tel", true)) {
            // A failure, such as no app handling ACTION_DIAL, is logged and still returns true, so
            // the WebView never loads the tel: URL itself.
            kotlin.runCatching {
                val intent = Intent(Intent.ACTION_DIAL, u)
                activity.startActivity(intent)
            }
                .onFailure { Log.w("WebViewActivity", "tel: link failed: ${it.message}") }
            return true
        }
        if (u != null && u.scheme.equals("intent", true)) {
            kotlin.runCatching {
                // parseUri throws on malformed intent URIs, and runCatching absorbs that. Adding
                // BROWSABLE and clearing the component and selector leaves the system to resolve
                // the target from action, data and categories alone.
                val intent = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                activity.startActivity(intent)
            }.onFailure { Log.w("WebViewActivity", "intent scheme failed: ${it.message}") }
            return true
        }
        // Schemes are compared case-insensitively. Any other scheme goes on to the login check
        // and, if that fails, to the WebView.
        if (u != null && (u.scheme.equals("weixin", true) || u.scheme.equals("alipays", true) || u.scheme.equals("alipay", true) || u.scheme.equals("mqqapi", true))) {
            kotlin.runCatching {
                val intent = Intent(Intent.ACTION_VIEW, u)
                intent.addCategory(Intent.CATEGORY_DEFAULT).addCategory(Intent.CATEGORY_BROWSABLE)
                if (u.scheme.equals("alipays", true) || u.scheme.equals("alipay", true)) {
                    // The alipay and alipays schemes are pinned to one package, so startActivity
                    // fails when that package is absent and the toast below appears. Failures for
                    // the other schemes are only logged.
                    intent.setPackage("com.eg.android.AlipayGphone")
                }
                activity.startActivity(intent)
            }.onFailure { err ->
                Log.w("WebViewActivity", "custom scheme failed: ${u.scheme}, ${err.message}")
                if (u.scheme.equals("alipays", true) || u.scheme.equals("alipay", true)) {
                    Toast.makeText(activity, "未能拉起支付宝，请确认已安装并允许打开外部应用", Toast.LENGTH_SHORT).show()
                }
            }
            return true
        }
        val boot = view?.tag as? WebBootstrap
        // Unlike onPageFinished, this path requires a non-blank pageUrl rather than originUrl, and
        // it reloads pageUrl. Both paths share loginRecoveryDone, so recovery runs at most once in
        // total.
        if (u != null && u.toString().contains("/pages/passport/login") && pageUrl.isNotBlank() &&
            boot != null && boot.token.isNotBlank() && !boot.loginRecoveryDone
        ) {
            // 有 token 的登录页只恢复一次：先让 H5 同步本地 token/uuid，再重新加载原页面；否则放行登录页
            boot.loginRecoveryDone = true
            view?.evaluateJavascript("if(window.AndroidBridge&&AndroidBridge.getAuth){AndroidBridge.getAuth();}", null)
            // The load is posted to the view rather than called directly, so it runs after this
            // method returns true and the login navigation has been cancelled.
            view?.post { view.loadUrl(pageUrl) }
            return true
        }
        return false
    }
}
