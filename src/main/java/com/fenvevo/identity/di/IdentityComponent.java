/*
 * Builds the identity library's object graph by hand from generated factories and hands it out
 * through accessor methods. The constructor wraps each outside argument in an InstanceFactory,
 * then chains providers so that each factory gets the providers of what it needs. Providers
 * wrapped in DoubleCheck keep the first object they make, so repeated accessor calls and every
 * dependent share it for the life of this component. The accessors marked Override serve the
 * reader module's entry point; authRepository and registrationManager are extra accessors of this
 * class.
 */
package com.fenvevo.identity.di;

import android.content.Context;

import analytics.RemoteConfiguration;

import com.fenvevo.base.CoroutinesDispatcherProvider;
import com.fenvevo.base.analytics.monitoring.PythiaLabelsAndTagsHelper;
import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;
import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.base.common.config.model.DeviceInformation;
import com.fenvevo.base.common.environment.EnvironmentHandler;
import com.fenvevo.identity.auth.AppAuthManager_Factory;
import com.fenvevo.identity.auth.AuthConfig;
import com.fenvevo.identity.auth.AuthConfig_Factory;
import com.fenvevo.identity.auth.AuthManager;
import com.fenvevo.identity.auth.data.AppAuthRepository_Factory;
import com.fenvevo.identity.auth.data.AuthRepository;
import com.fenvevo.identity.auth.data.migration.LoginMigrationHintApi;
import com.fenvevo.identity.auth.data.network.ConfigurationClient;
import com.fenvevo.identity.auth.data.network.ConfigurationClient_Factory;
import com.fenvevo.identity.auth.data.storage.IdentityPrefManager_Factory;
import com.fenvevo.identity.auth.data.storage.IdentityStorage;
import com.fenvevo.identity.helper.AuthErrorHelper;
import com.fenvevo.identity.helper.AuthErrorHelper_Factory;
import com.fenvevo.identity.helper.MonitoringHelper;
import com.fenvevo.identity.helper.PythiaMonitoringHelper_Factory;
import com.fenvevo.identity.helper.TaskScheduler;
import com.fenvevo.identity.mfa.KeyManager;
import com.fenvevo.identity.mfa.KeyManagerImpl_Factory;
import com.fenvevo.identity.mfa.MfaRegistrationFeatureFlag;
import com.fenvevo.identity.mfa.MfaRegistrationFeatureFlag_Factory;
import com.fenvevo.identity.mfa.RegistrationFlowPythiaTracking;
import com.fenvevo.identity.mfa.RegistrationFlowPythiaTrackingImpl_Factory;
import com.fenvevo.identity.mfa.RegistrationManager;
import com.fenvevo.identity.mfa.RegistrationManagerImpl_Factory;
import com.fenvevo.identity.mfa.data.MfaRepository;
import com.fenvevo.identity.mfa.data.MfaRepositoryImpl_Factory;
import com.fenvevo.identity.mfa.data.signing.KeySigningApi;
import com.fenvevo.identity.token.AppAuthTokenProvider_Factory;
import com.fenvevo.identity.token.AppRefreshTokenProvider_Factory;
import com.fenvevo.identity.token.InvalidTokenHandler;
import com.fenvevo.identity.token.RefreshTokenProvider;
import com.fenvevo.identity.token.TokenProvider;
import com.fenvevo.merchant.reader.di.temporary.ToothpickTempReaderIdentityModule;
import com.fenvevo.migration.MigrationTrialRepository;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import javax.inject.Provider;

import net.openid.appauth.AuthorizationService;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * The identity library's object graph, wired from its generated factories the way a Dagger
 * component wires them: the app hands in what the library needs from outside, singletons are
 * held by DoubleCheck, and AuthManager is bound to AppAuthManager as HiltAuthIdentityModule says.
 * It is also the entry point through which the reader module can take the library's objects.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class IdentityComponent implements ToothpickTempReaderIdentityModule.IdentityHiltEntryPoint {
  // Built in the constructor and returned as is; it is the only object here that receives the
  // InvalidTokenHandler.
  private final IdentityModuleInjectionManager identityModuleInjectionManager;

  // This field and the provider fields below are read by the accessors; each holds a DoubleCheck,
  // so every get() returns the same object.
  private final Provider<MonitoringHelper> monitoringHelperProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<RegistrationManager> registrationManagerProvider;

  private final Provider<TokenProvider> tokenProvider;

  private final Provider<RefreshTokenProvider> refreshTokenProvider;

  // The constructor links providers and calls no get(); factory-built objects come into being on
  // the first get() an accessor triggers.
  public IdentityComponent(Context context, OkHttpClient okHttpClient,
      EnvironmentHandler environmentHandler, PythiaMonitoringLogger pythiaMonitoringLogger,
      CrashTracker crashTracker, RemoteConfiguration remoteConfiguration,
      InvalidTokenHandler invalidTokenHandler,
      CoroutinesDispatcherProvider coroutinesDispatcherProvider) {
    identityModuleInjectionManager = new IdentityModuleInjectionManager(context, invalidTokenHandler);

    // InstanceFactory makes each argument a provider whose get() returns that very object, so it
    // can be passed to factories alongside the built providers.
    Provider<Context> contextProvider = InstanceFactory.create(context);
    Provider<OkHttpClient> okHttpClientProvider = InstanceFactory.create(okHttpClient);
    Provider<EnvironmentHandler> environmentHandlerProvider = InstanceFactory.create(environmentHandler);
    Provider<PythiaMonitoringLogger> pythiaMonitoringLoggerProvider = InstanceFactory.create(pythiaMonitoringLogger);
    Provider<CrashTracker> crashTrackerProvider = InstanceFactory.create(crashTracker);
    // The remote configuration reaches only the MFA registration feature flag.
    Provider<RemoteConfiguration> remoteConfigurationProvider = InstanceFactory.create(remoteConfiguration);
    Provider<CoroutinesDispatcherProvider> dispatcherProvider = InstanceFactory.create(coroutinesDispatcherProvider);
    // Built here from the same context; only the registration manager uses it.
    Provider<DeviceInformation> deviceInformationProvider = InstanceFactory.create(new DeviceInformation(context));
    Provider<PythiaLabelsAndTagsHelper> labelsAndTagsHelperProvider = InstanceFactory.create(new PythiaLabelsAndTagsHelper());

    // Not wrapped in DoubleCheck, so this component caches no AuthErrorHelper; the configuration
    // client, auth manager and token provider each call get() on this provider.
    Provider<AuthErrorHelper> authErrorHelperProvider = AuthErrorHelper_Factory.create();
    // The raw casts here and below let a factory stand as the provider of the field's type, since
    // Java generics are invariant. This one monitoring helper goes to the configuration client,
    // the auth manager, the token provider and the monitoringHelper accessor.
    monitoringHelperProvider = (Provider) DoubleCheck.provider(
        PythiaMonitoringHelper_Factory.create(pythiaMonitoringLoggerProvider, labelsAndTagsHelperProvider));
    // One storage shared by the auth repository and the key manager, so both read and write the
    // same preferences.
    Provider<IdentityStorage> identityStorageProvider = (Provider) DoubleCheck.provider(
        IdentityPrefManager_Factory.create(contextProvider));
    // One AuthorizationService, shared by the auth manager and the token provider.
    Provider<AuthorizationService> authorizationServiceProvider = DoubleCheck.provider(
        HiltIdentityModule_Companion_ProvideAuthorizationServiceFactory.create(contextProvider));
    // One Retrofit on the identity URL, shared by the login-hint and signing APIs.
    Provider<Retrofit> retrofitProvider = DoubleCheck.provider(
        HiltIdentityModule_Companion_ProvideIdentityRetrofitFactory.create(okHttpClientProvider, environmentHandlerProvider));
    Provider<LoginMigrationHintApi> loginMigrationHintApiProvider = DoubleCheck.provider(
        HiltIdentityModule_Companion_ProvideLoginMigrationHintApiFactory.create(retrofitProvider));
    Provider<KeySigningApi> signingApiProvider = DoubleCheck.provider(
        HiltIdentityModule_Companion_ProvideSigningApiFactory.create(retrofitProvider));
    // A cached scheduler; only the refresh token provider gets it.
    Provider<TaskScheduler> taskSchedulerProvider = DoubleCheck.provider(
        HiltIdentityModule_Companion_ProvideTaskSchedulerFactory.create());

    // The statements follow the dependencies: Java requires each local and final field to be
    // assigned before it is read, so a provider must come after everything it is given.
    Provider<ConfigurationClient> configurationClientProvider =
        ConfigurationClient_Factory.create(monitoringHelperProvider, authErrorHelperProvider);
    // The one AuthRepository behind authRepository(), migrationTrialRepository(), the auth
    // manager, the token provider and the refresh token provider.
    authRepositoryProvider = (Provider) DoubleCheck.provider(AppAuthRepository_Factory.create(
        configurationClientProvider, identityStorageProvider, dispatcherProvider, loginMigrationHintApiProvider));
    Provider<AuthConfig> authConfigProvider = AuthConfig_Factory.create(contextProvider);
    // Not wrapped in DoubleCheck; the auth manager and the registration manager each take it from
    // this provider, and this component does not make them share one.
    Provider<KeyManager> keyManagerProvider = (Provider) KeyManagerImpl_Factory.create(identityStorageProvider);
    authManagerProvider = (Provider) DoubleCheck.provider(AppAuthManager_Factory.create(
        authorizationServiceProvider, authRepositoryProvider, monitoringHelperProvider, authErrorHelperProvider,
        authConfigProvider, crashTrackerProvider, environmentHandlerProvider, keyManagerProvider));

    // The MFA repository over the signing API, not cached here.
    Provider<MfaRepository> mfaRepositoryProvider = (Provider) MfaRepositoryImpl_Factory.create(signingApiProvider);
    Provider<RegistrationFlowPythiaTracking> trackingProvider =
        (Provider) RegistrationFlowPythiaTrackingImpl_Factory.create(pythiaMonitoringLoggerProvider);
    // The feature flag is built from the remote configuration and is not cached here.
    Provider<MfaRegistrationFeatureFlag> mfaFlagProvider =
        MfaRegistrationFeatureFlag_Factory.create(remoteConfigurationProvider);
    // The cached registration manager is also passed to the token provider, so
    // registrationManager() and the token provider see the same one.
    registrationManagerProvider = (Provider) DoubleCheck.provider(RegistrationManagerImpl_Factory.create(
        keyManagerProvider, mfaRepositoryProvider, deviceInformationProvider, trackingProvider, mfaFlagProvider));

    // Needs registrationManagerProvider, which is why that provider is assigned first.
    tokenProvider = (Provider) DoubleCheck.provider(AppAuthTokenProvider_Factory.create(
        authorizationServiceProvider, authRepositoryProvider, monitoringHelperProvider, authErrorHelperProvider,
        crashTrackerProvider, dispatcherProvider, registrationManagerProvider));
    // Given the cached token provider, the task scheduler, the auth repository and the Pythia
    // logger.
    refreshTokenProvider = (Provider) DoubleCheck.provider(AppRefreshTokenProvider_Factory.create(
        tokenProvider, taskSchedulerProvider, authRepositoryProvider, pythiaMonitoringLoggerProvider));
  }

  // The same object on each call, built when the component was constructed.
  public IdentityModuleInjectionManager identityModuleInjectionManager() {
    return identityModuleInjectionManager;
  }

  // Not part of the entry point; it returns the same object as migrationTrialRepository().
  public AuthRepository authRepository() {
    return authRepositoryProvider.get();
  }

  public RegistrationManager registrationManager() {
    return registrationManagerProvider.get();
  }

  @Override
  public AuthManager authManager() {
    // The first call builds AppAuthManager together with whatever it depends on; later calls
    // return that same object.
    return authManagerProvider.get();
  }

  @Override
  public TokenProvider tokenProvider() {
    return tokenProvider.get();
  }

  @Override
  public MonitoringHelper monitoringHelper() {
    return monitoringHelperProvider.get();
  }

  @Override
  public RefreshTokenProvider refreshTokenProvider() {
    return refreshTokenProvider.get();
  }

  @Override
  public MigrationTrialRepository migrationTrialRepository() {
    // Returns the auth repository itself, which compiles only because AuthRepository is a
    // MigrationTrialRepository; it is the same object that authRepository() returns.
    return authRepositoryProvider.get();
  }
}
