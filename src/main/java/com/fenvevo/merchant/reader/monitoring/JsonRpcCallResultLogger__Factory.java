/*
 * Lets Toothpick build JsonRpcCallResultLogger with its no-argument constructor.
 */
package com.fenvevo.merchant.reader.monitoring;

import toothpick.Factory;

import toothpick.Scope;

@SuppressWarnings("unused")
public final class JsonRpcCallResultLogger__Factory implements Factory<JsonRpcCallResultLogger> {

  /**
   * The scope argument is not used; each call returns a new logger.
   */
  @Override
  public JsonRpcCallResultLogger createInstance(Scope scope) {
    return new JsonRpcCallResultLogger();
  }

  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }

  /**
   * All five flags are false, so nothing marks this binding as singleton, scoped or releasable.
   * getTargetScope keeps whatever scope was passed in.
   */
  @Override
  public boolean hasProvidesSingletonAnnotation() {
    return false;
  }

  @Override
  public boolean hasScopeAnnotation() {
    return false;
  }

  @Override
  public boolean hasSingletonAnnotation() {
    return false;
  }

  @Override
  public boolean hasReleasableAnnotation() {
    return false;
  }

  @Override
  public boolean hasProvidesReleasableAnnotation() {
    return false;
  }
}
