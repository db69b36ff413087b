package com.lanritec.client

import androidx.test.core.app.ApplicationProvider
import stubs.BackendStub
import com.lanritec.client.data.model.LoginRequest
import com.lanritec.client.data.network.NetworkModule
import com.lanritec.client.data.storage.TokenStore
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking

/** Points the app at the backend stand-in (one per test JVM) and starts each test logged out. */
abstract class BackendTest {
    val tokenStore: TokenStore get() = NetworkModule.tokenStore(ApplicationProvider.getApplicationContext())

    // In the constructor, so that it happens before a rule launches the activity.
    init {
        NetworkModule.baseUrl = backend.baseUrl()
        runBlocking { tokenStore.clearTokens() }
    }

    /** Logs in through the app's own ApiService and stores the tokens as the login screens do. */
    fun logIn(mobile: String = "13800000001", password: String = "123456") = runBlocking {
        val api = NetworkModule.apiService(NetworkModule.okHttp(tokenStore, ApplicationProvider.getApplicationContext()))
        val body = api.login(LoginRequest(mobile, com.lanritec.client.ui.auth.md5Lower(password))).data!!
        tokenStore.saveTokens(body.token, body.refreshToken)
        body.token!!
    }

    companion object {
        val backend: BackendStub by lazy { BackendStub.start(0, Paths.get("stubs/data")) }
    }
}
