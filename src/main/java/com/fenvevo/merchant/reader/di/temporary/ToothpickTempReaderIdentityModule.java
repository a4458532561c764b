package com.fenvevo.merchant.reader.di.temporary;

import com.fenvevo.identity.auth.AuthManager;
import com.fenvevo.identity.helper.MonitoringHelper;
import com.fenvevo.identity.token.RefreshTokenProvider;
import com.fenvevo.identity.token.TokenProvider;
import com.fenvevo.migration.MigrationTrialRepository;

import toothpick.config.Module;

/**
 * Binds the identity dependencies to the identity library's own objects, taken from its component
 * through the entry point; the stub module binds the same types to stubs.
 */
public final class ToothpickTempReaderIdentityModule extends Module {

  public interface IdentityHiltEntryPoint {
    AuthManager authManager();

    TokenProvider tokenProvider();

    MonitoringHelper monitoringHelper();

    RefreshTokenProvider refreshTokenProvider();

    MigrationTrialRepository migrationTrialRepository();
  }

  public ToothpickTempReaderIdentityModule(IdentityHiltEntryPoint entryPoint) {
    bind(AuthManager.class).toInstance(entryPoint.authManager());
    bind(TokenProvider.class).toInstance(entryPoint.tokenProvider());
    bind(MonitoringHelper.class).toInstance(entryPoint.monitoringHelper());
    bind(RefreshTokenProvider.class).toInstance(entryPoint.refreshTokenProvider());
    bind(MigrationTrialRepository.class).toInstance(entryPoint.migrationTrialRepository());
  }
}
