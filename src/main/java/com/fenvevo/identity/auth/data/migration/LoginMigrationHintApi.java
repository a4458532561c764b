package com.fenvevo.identity.auth.data.migration;

import aj.Body;
import aj.Header;
import aj.POST;

import qg.Continuation;

import yi.Response;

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
