/*
 * Shows a portrait-locked login screen and, once LoginCard invokes its completion callback, routes
 * the user onward. If the launching intent carried a redirect URL, it opens that page in
 * WebViewActivity with the stored token attached. Otherwise it starts MainActivity in a fresh
 * task. The token store and API client are created here and handed to LoginCard.
 */
package com.lanritec.client.ui.auth

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.lanritec.client.MainActivity
import com.lanritec.client.data.network.NetworkModule
import com.lanritec.client.ui.theme.LanriTecTheme
import com.lanritec.client.ui.web.WebViewActivity
import kotlinx.coroutines.launch

class LoginActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val tokenStore = NetworkModule.tokenStore(applicationContext)
        val api = NetworkModule.apiService(NetworkModule.okHttp(tokenStore, applicationContext))
        // Both extras are optional, and a null or blank redirectUrl selects the MainActivity
        // route.
        val redirectUrl = intent.getStringExtra("redirectUrl")
        val redirectTitle = intent.getStringExtra("redirectTitle")
        setContent {
            LanriTecTheme {
                LoginCard(api, tokenStore, { msg -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }) {
                    lifecycleScope.launch {
                        val token = tokenStore.accessToken()
                        val uuid = tokenStore.uuid()
                        // Headers stay null when the token is missing or blank. For example, a
                        // token of "" gives null headers while the raw token is still passed on.
                        val headers = token?.takeIf { it.isNotBlank() }?.let {
                            mapOf("Authorization" to "Bearer $it", "token" to it, "uuid" to uuid)
                        }
                        if (!redirectUrl.isNullOrBlank()) {
                            // The title falls back to "网页" when no redirectTitle extra was
                            // supplied.
                            WebViewActivity.start(this@LoginActivity, redirectUrl, redirectTitle?:"网页", headers, token, uuid)
                            finish()
                        } else {
                            val intent = Intent(this@LoginActivity, MainActivity::class.java)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            startActivity(intent)
                            finish()
                        }
                    }
                }
            }
        }
    }
}
