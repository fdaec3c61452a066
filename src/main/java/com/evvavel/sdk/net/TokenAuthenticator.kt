package com.evvavel.sdk.net

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * On a 401 of an authed call. The refresh with the saved refresh token comes with sign-in; until
 * then the 401 reaches the caller.
 */
internal class TokenAuthenticator : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? = null
}
