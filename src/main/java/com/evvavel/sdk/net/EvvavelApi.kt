/*
 * Describes the backend's HTTP calls as one Retrofit interface and keeps two built instances of it
 * for the current base URL: a plain one, and one whose OkHttp client hands 401 answers to
 * TokenAuthenticator. Setting baseUrl, as sign-in does, rebuilds both, so a caller that holds an
 * old instance keeps calling the old address, while reading service or serviceWithAuthenticator at
 * each use follows the change. Calls that return String get the raw body text; typed ones are
 * parsed by Gson.
 */
package com.evvavel.sdk.net

import com.evvavel.sdk.model.avatars.AvatarsConfig
import com.evvavel.sdk.model.shouldupgrade.ShouldUpgradeResult
import com.evvavel.sdk.model.videocall.VideoCallSession
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/** The backend's calls; the authed ones take the bearer last. */
interface EvvavelService {
    @GET("app/shouldUpgrade")
    suspend fun shouldUpgrade(@Query("version") version: String): ShouldUpgradeResult

    @GET("assets/themes/{name}")
    suspend fun getTheme(@Path("name") name: String): String

    @GET("assets/conversationStyles")
    suspend fun getConversationStyles(): String

    @GET("assets/translations/{code}")
    suspend fun getTranslation(@Path("code") languageCode: String): String

    @GET("assets/avatars")
    suspend fun getAvatarsConfig(): AvatarsConfig

    @GET
    fun requestOddcastTextForCaching(
        @Url url: String,
        @Query("cs") md5: String,
        @Query("eid") engineId: String,
        @Query("lid") languageId: String,
        @Query("vid") voiceId: String,
        @Query("txt") text: String,
        @Query("ext") format: String,
        @Query("acc") account: Int,
        @Query("vol") volume: Int
    ): Call<ResponseBody>

    @POST("signup/programCode")
    suspend fun verifyProgramCode(@Query("code") programCode: String): String

    @POST("signup/resetPassword")
    suspend fun resetPassword(@Body body: Map<String, String>): String

    @GET("conversations")
    suspend fun getConversations(@Header("Authorization") bearer: String): String

    @GET("settings")
    suspend fun getSettings(@Header("Authorization") bearer: String): String

    @GET("conversations/{procedureId}")
    suspend fun getConversation(
        @Path("procedureId") procedureId: String,
        @Header("Authorization") bearer: String
    ): String

    @GET("videoCall/session")
    suspend fun getVideoCallSession(@Header("Authorization") bearer: String): VideoCallSession

    /**
     * The String body goes through the scalars converter, so it is sent as text exactly as given,
     * not re-encoded as a JSON string.
     */
    @POST("dynamicState")
    suspend fun getDynamicState(@Body params: String, @Header("Authorization") bearer: String): String

    @POST("reports")
    suspend fun sendAssessmentReport(@Body report: String, @Header("Authorization") bearer: String): String

    @Multipart
    @POST("audio")
    suspend fun storeAudioBinary(
        @Part("filename") filename: RequestBody,
        @Part data: MultipartBody.Part,
        @Header("Authorization") bearer: String
    ): String

    @GET("symptomChecker/outcome")
    suspend fun getSymptomCheckerOutcomeResult(@Header("Authorization") bearer: String): String
}

object EvvavelApi {

    /**
     * The backend; the setting evvavel.api.url points it at this machine's stubs/ backend unless
     * a sign-in names another environment.
     */
    @JvmStatic
    var baseUrl: String = System.getProperty("evvavel.api.url", "http://localhost:8086/")
        set(value) {
            field = value
            service = create(value, false)
            serviceWithAuthenticator = create(value, true)
        }

    /**
     * The initializer above sets baseUrl's field without running its setter, so these two build
     * the first clients themselves; with this one a 401 reaches the caller as an HttpException.
     */
    @JvmField
    var service: EvvavelService = create(baseUrl, false)

    @JvmField
    var serviceWithAuthenticator: EvvavelService = create(baseUrl, true)

    @JvmStatic
    fun getService(): EvvavelService = service

    @JvmStatic
    fun getServiceWithAuthenticator(): EvvavelService = serviceWithAuthenticator

    private fun create(url: String, withAuthenticator: Boolean): EvvavelService {
        val client = OkHttpClient.Builder()
        // Each service gets its own client, so only the second one retries a 401 with a renewed
        // token.
        if (withAuthenticator) client.authenticator(TokenAuthenticator())
        // Retrofit tries converters in the order added: scalars claims String and primitive types
        // and leaves the rest to Gson. Retrofit also throws unless the base URL's path ends in a
        // slash.
        return Retrofit.Builder()
            .baseUrl(url)
            .client(client.build())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(EvvavelService::class.java)
    }
}
