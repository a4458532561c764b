/*
 * Supplies AuthErrorHelper objects through the javax.inject Provider interface. create() returns
 * one shared factory from a nested holder, while get() and newInstance() construct a new helper on
 * every call.
 */
package com.fenvevo.identity.helper;

import javax.inject.Provider;

/**
 * Implements Provider with no held dependencies, since AuthErrorHelper takes no constructor arguments.
 */
public final class AuthErrorHelper_Factory implements Provider<AuthErrorHelper> {
  @Override
  public AuthErrorHelper get() {
    return newInstance();
  }

  public static AuthErrorHelper_Factory create() {
    return AuthErrorHelper_Factory.InstanceHolder.instance();
  }

  public static AuthErrorHelper newInstance() {
    return new AuthErrorHelper();
  }

  public static final class InstanceHolder {
    /**
     * Built once, when InstanceHolder is first initialized by a call to instance().
     */
    private static final AuthErrorHelper_Factory INSTANCE = new AuthErrorHelper_Factory();

    private InstanceHolder() {}

    static AuthErrorHelper_Factory instance() {
      return INSTANCE;
    }
  }
}
