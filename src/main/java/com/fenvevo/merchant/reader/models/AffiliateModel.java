/*
 * Stateless class whose empty @Inject constructor lets the injector create it without
 * dependencies.
 */
package com.fenvevo.merchant.reader.models;

import javax.inject.Inject;

public class AffiliateModel {
  @Inject
  public AffiliateModel() {
  }
}
