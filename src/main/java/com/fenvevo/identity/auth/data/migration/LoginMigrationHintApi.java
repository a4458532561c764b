package com.fenvevo.identity.auth.data.migration;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

import kotlin.coroutines.Continuation;

import retrofit2.Response;

/**
 * Defines API to make pre-authentication server calls
 */
public interface LoginMigrationHintApi {

    /**
     * Requests the compat/preauth endpoint for the login migration hint.
     */
    @POST("/api/v1/compat/preauth")
    Object requestAuthenticationHint(@Header("Authorization") String clientId, @Body PreAuthRequest preAuthBody, Continuation<? super Response<PreAuthResponse>> continuation);
}
