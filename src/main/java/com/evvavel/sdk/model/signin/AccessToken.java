package com.evvavel.sdk.model.signin;

/**
 * The saved sign-in: the access and refresh tokens and the environment (the API base URL) that
 * the ID token named. An empty AccessToken() stands for signed out.
 */
public class AccessToken {
    private final String accessToken;
    private final String refreshToken;
    private final String environment;

    public AccessToken() {
        this("", "", "");
    }

    public AccessToken(String accessToken, String refreshToken, String environment) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.environment = environment;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccessTokenBearer() {
        return "Bearer " + accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getEnvironment() {
        return environment;
    }
}
