/*
 * Stateless class whose empty @Inject constructor lets the injector build it without dependencies.
 */
package com.fenvevo.merchant.reader.models;

import javax.inject.Inject;

public class ReaderConfigurationModel {
  @Inject
  public ReaderConfigurationModel() {
  }
}
