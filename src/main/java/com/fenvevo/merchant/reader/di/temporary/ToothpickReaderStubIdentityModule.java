/*
 * Toothpick module that maps five identity interfaces to stub classes. Each is bound as a
 * singleton, so one stub instance serves every injection of that interface within the scope that
 * installs the module.
 */
package com.fenvevo.merchant.reader.di.temporary;

import toothpick.config.Module;

import com.fenvevo.identity.auth.AuthManager;
import com.fenvevo.identity.helper.MonitoringHelper;
import com.fenvevo.identity.token.RefreshTokenProvider;
import com.fenvevo.identity.token.TokenProvider;
import com.fenvevo.merchant.reader.identitylib.stub.StubAuthManager;
import com.fenvevo.merchant.reader.identitylib.stub.StubMigrationRepository;
import com.fenvevo.merchant.reader.identitylib.stub.StubMonitoringHelper;
import com.fenvevo.merchant.reader.identitylib.stub.StubRefreshTokenProvider;
import com.fenvevo.merchant.reader.identitylib.stub.StubTokenProvider;
import com.fenvevo.migration.MigrationTrialRepository;

/**
 * Binds the identity dependencies to stub implementations.
 */
public final class ToothpickReaderStubIdentityModule extends Module {

  /**
   * All bindings are registered in the constructor, so they exist as soon as the module object is
   * installed into a scope. Another identity type gets a stub by adding one more bind line here.
   */
  public ToothpickReaderStubIdentityModule() {
    bind(AuthManager.class).to(StubAuthManager.class).singleton();
    bind(TokenProvider.class).to(StubTokenProvider.class).singleton();
    bind(MonitoringHelper.class).to(StubMonitoringHelper.class).singleton();
    bind(RefreshTokenProvider.class).to(StubRefreshTokenProvider.class).singleton();
    bind(MigrationTrialRepository.class).to(StubMigrationRepository.class).singleton();
  }
}
