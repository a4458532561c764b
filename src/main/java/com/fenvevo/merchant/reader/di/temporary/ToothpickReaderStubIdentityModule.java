package com.fenvevo.merchant.reader.di.temporary;

import cj.b_2;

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
public final class ToothpickReaderStubIdentityModule extends b_2 {

  /**
   * Each identity interface maps to its stub class. Editing a line here changes what every
   * consumer of that interface receives wherever this module is installed.
   */
  public ToothpickReaderStubIdentityModule() {
    bind(AuthManager.class).m(StubAuthManager.class).a();
    bind(TokenProvider.class).m(StubTokenProvider.class).a();
    bind(MonitoringHelper.class).m(StubMonitoringHelper.class).a();
    bind(RefreshTokenProvider.class).m(StubRefreshTokenProvider.class).a();
    bind(MigrationTrialRepository.class).m(StubMigrationRepository.class).a();
  }
}
