package com.fenvevo.identity.auth

import android.content.Context

/**
 * Configuration of the AppAuth login, read from the app's context.
 */
class AuthConfig(val context: Context)
