package com.fenvevo.identity.auth.data.migration

/**
 * The pre-authentication answer; no field of it is read.
 */
class PreAuthResponse
