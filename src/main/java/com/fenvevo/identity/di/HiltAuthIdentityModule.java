/*
 * Declares a singleton-scoped method that exposes an AppAuthManager as the AuthManager type.
 */
package com.fenvevo.identity.di;

import com.fenvevo.identity.auth.AppAuthManager;
import com.fenvevo.identity.auth.AuthManager;

import javax.inject.Singleton;

public interface HiltAuthIdentityModule {
    @Singleton
    AuthManager bindAuthManager(AppAuthManager authManagerImpl);
}
