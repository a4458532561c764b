/*
 * Keeps an InvalidTokenHandler reachable through a static accessor. Each construction logs its
 * arguments and records itself as the instance getInstance returns, so the most recently
 * constructed object wins.
 */
package com.fenvevo.identity.di;

import android.content.Context;

import com.fenvevo.identity.token.InvalidTokenHandler;

import logging.Logger;

public class IdentityModuleInjectionManager {
    private final InvalidTokenHandler mInvalidTokenHandler;

    public IdentityModuleInjectionManager(Context context, InvalidTokenHandler invalidTokenHandler) {
        Logger.log("IdentityModuleInjectionManager() called with: context = [" + context + "]" + ", invalidTokenHandler = [" + invalidTokenHandler + "]");
        sInstance = this;
        mInvalidTokenHandler = invalidTokenHandler;
    }

    /**
     * Stays null until the first constructor call, so getInstance returns null before then.
     */
    private static IdentityModuleInjectionManager sInstance;

    public static IdentityModuleInjectionManager getInstance() {
        Logger.log("getInstance() called");
        return sInstance;
    }

    public InvalidTokenHandler getInvalidTokenHandler() {
        return mInvalidTokenHandler;
    }
}
