/*
 * Provides JsonRpcCallResultLogger objects through one shared factory. create always hands back
 * the single holder instance, built when the holder class is first loaded. get and newInstance
 * build a new logger on every call.
 */
package com.fenvevo.merchant.reader.monitoring;

import javax.inject.Provider;

public final class JsonRpcCallResultLogger_Factory implements Provider {
  @Override
  public JsonRpcCallResultLogger get() {
    return newInstance();
  }

  public static JsonRpcCallResultLogger_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static JsonRpcCallResultLogger newInstance() {
    return new JsonRpcCallResultLogger();
  }

  public static final class InstanceHolder {
    private static final JsonRpcCallResultLogger_Factory INSTANCE = new JsonRpcCallResultLogger_Factory();

    private InstanceHolder() {
    }
  }
}
