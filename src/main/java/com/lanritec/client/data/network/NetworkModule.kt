package com.lanritec.client.data.network

import android.content.Context
import com.lanritec.client.data.storage.TokenStore
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object NetworkModule {
    /** The backend address; the system property lanritec.baseUrl points a run or a test elsewhere. */
    var baseUrl: String = System.getProperty("lanritec.baseUrl") ?: "https://api.lanritec.example/"

    fun tokenStore(context: Context): TokenStore = TokenStore(context.applicationContext)

    /** Sends the login headers that the web pages get too: token, Authorization: Bearer and uuid. */
    fun okHttp(tokenStore: TokenStore, context: Context): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val (token, uuid) = runBlocking { tokenStore.accessToken() to tokenStore.uuid() }
            val request = chain.request().newBuilder().header("uuid", uuid)
            if (!token.isNullOrBlank()) {
                request.header("token", token).header("Authorization", "Bearer $token")
            }
            chain.proceed(request.build())
        }
        .build()

    fun apiService(okHttp: OkHttpClient): ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttp)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
