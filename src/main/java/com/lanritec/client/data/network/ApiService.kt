/*
 * Declares the backend calls as Retrofit suspend functions, with paths relative to the base URL
 * that the service is built with. Seven of the nine replies come wrapped in ApiResponse, so
 * callers check the code through unwrap.
 */
package com.lanritec.client.data.network

import com.lanritec.client.data.model.ApiResponse
import com.lanritec.client.data.model.CaptchaData
import com.lanritec.client.data.model.ChargingOrder
import com.lanritec.client.data.model.HomepageBanner
import com.lanritec.client.data.model.LoginRequest
import com.lanritec.client.data.model.LoginResponse
import com.lanritec.client.data.model.StationListItem
import com.lanritec.client.data.model.UpgradeInfo
import com.lanritec.client.data.model.UserInfoResponse
import com.lanritec.client.data.model.VipInfoResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    @GET("app/version")
    suspend fun fetchAppVersion(@Query("versionCode") versionCode: Int): ApiResponse<UpgradeInfo>

    @GET("captchaImage")
    suspend fun fetchCaptcha(): ApiResponse<CaptchaData>

    /**
     * Has the same reply type as fetchCaptcha, under the auth/ path prefix.
     */
    @GET("auth/captchaImage")
    suspend fun fetchCaptchaWithAuthPrefix(): ApiResponse<CaptchaData>

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): ApiResponse<LoginResponse>

    @GET("station/list")
    suspend fun stationList(@Query("lat") lat: Double?, @Query("lon") lon: Double?): ApiResponse<List<StationListItem>>

    @GET("homepage/banners")
    suspend fun homepageBanners(): ApiResponse<List<HomepageBanner>>

    @GET("order/charging")
    suspend fun chargingOrder(): ApiResponse<ChargingOrder>

    /**
     * userInfo and vipInfo return their own response types instead of ApiResponse, and
     * fetchUserInfo reads their code, msg, message and data directly.
     */
    @GET("user/info")
    suspend fun userInfo(): UserInfoResponse

    @GET("user/vip")
    suspend fun vipInfo(): VipInfoResponse
}
