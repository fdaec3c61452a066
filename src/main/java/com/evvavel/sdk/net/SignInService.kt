package com.evvavel.sdk.net

import com.evvavel.sdk.model.signin.AccessToken
import com.evvavel.sdk.model.signin.CognitoAuthData
import com.evvavel.sdk.model.signin.CognitoToken
import com.evvavel.sdk.model.signup.CognitoSignUpData
import com.evvavel.sdk.model.signup.CognitoSignUpResult
import com.evvavel.sdk.utils.LibUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/** The sign-in service, in Cognito's JSON protocol: the call is named by X-Amz-Target. */
internal interface SignInService {
    @Headers("X-Amz-Target: AWSCognitoIdentityProviderService.InitiateAuth", "Content-Type: application/x-amz-json-1.1")
    @POST(".")
    suspend fun initiateAuth(@Body data: CognitoAuthData): CognitoToken

    /** InitiateAuth for the authenticator, which has to wait for the answer on OkHttp's thread. */
    @Headers("X-Amz-Target: AWSCognitoIdentityProviderService.InitiateAuth", "Content-Type: application/x-amz-json-1.1")
    @POST(".")
    fun refresh(@Body data: CognitoAuthData): Call<CognitoToken>

    @Headers("X-Amz-Target: AWSCognitoIdentityProviderService.SignUp", "Content-Type: application/x-amz-json-1.1")
    @POST(".")
    suspend fun signUp(@Body data: CognitoSignUpData): CognitoSignUpResult
}

internal object SignInApi {
    /**
     * The settings evvavel.signin.url and evvavel.signin.client; by default the stubs/ stand-in
     * next to the stubs/ backend.
     */
    val url: String = System.getProperty("evvavel.signin.url",
        System.getProperty("evvavel.api.url", "http://localhost:8086/") + "signin/")
    val clientId: String = System.getProperty("evvavel.signin.client", "evvavel-app")

    val service: SignInService = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(SignInService::class.java)

    /** Signs in; the tokens are saved and the backend becomes the environment the ID token names. */
    suspend fun signIn(userName: String, password: String) {
        val token = withContext(Dispatchers.IO) { service.initiateAuth(CognitoAuthData(userName, password, clientId)) }
        val result = token.authenticationResult
        LibUtils.saveToken(AccessToken(result.accessToken, result.refreshToken, token.getEnvironment()))
        EvvavelApi.baseUrl = token.getEnvironment()
    }

    /** The message of the service's error answer ({"__type": ..., "message": ...}), else "". */
    fun errorMessage(e: HttpException): String = try {
        JSONObject(e.response()?.errorBody()?.string() ?: "").optString("message")
    } catch (ex: Exception) {
        ""
    }
}
