/*
 * Injectable holder that keeps the IdentityModel received by its @Inject constructor in a final
 * field.
 */
package com.fenvevo.merchant.reader.identitylib.helpers;

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;

import javax.inject.Inject;

public class UserLoginStateProvider {
  private final IdentityModel mIdentityModel;

  @Inject
  public UserLoginStateProvider(IdentityModel identityModel) {
    mIdentityModel = identityModel;
  }
}
