/*
 * Holds one process-wide Toothpick scope for the merchant reader module, plus two static settings
 * recorded at init. init opens the scope, closing any earlier one first, and installs three
 * modules; callers then resolve objects with Instance().get(type). ReaderCoreModule binds a few
 * shared instances and wires the other classes through Dagger-generated factories and members
 * injectors, whose providers look types up in that same scope. Before the first init, Instance()
 * returns null and the static getters return null and false.
 */
package com.fenvevo.merchant.reader;

import android.content.Context;
import android.content.SharedPreferences;

import analytics.AnalyticsTracker;
import analytics.RemoteConfiguration;

import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;
import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.base.common.config.model.DeviceInformation;
import com.fenvevo.base.common.permission.PermissionUtils;
import com.fenvevo.identity.auth.AuthManager;
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager;
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager_MembersInjector;
import com.fenvevo.merchant.reader.di.temporary.ToothpickReaderStubIdentityModule;
import com.fenvevo.merchant.reader.di.temporary.ToothpickSDKBaseAnalyticsModule;
import com.fenvevo.merchant.reader.helpers.BluetoothHelper;
import com.fenvevo.merchant.reader.helpers.CardReaderHelper;
import com.fenvevo.merchant.reader.helpers.CardReaderHelper_MembersInjector;
import com.fenvevo.merchant.reader.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.reader.helpers.ReaderQualityIndicatorEventHandler_Factory;
import com.fenvevo.merchant.reader.identitylib.authlogin.IdentityAuthLoginFeatureFlag;
import com.fenvevo.merchant.reader.identitylib.helpers.UserLoginStateProvider;
import com.fenvevo.merchant.reader.identitylib.helpers.UserLoginStateProvider_Factory;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager_Factory;
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel_Factory;
import com.fenvevo.merchant.reader.jsonRpcUtilities.JsonRpcHttpClient;
import com.fenvevo.merchant.reader.jsonRpcUtilities.JsonRpcHttpClient_Factory;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager_MembersInjector;
import com.fenvevo.merchant.reader.models.AffiliateModel;
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel;
import com.fenvevo.merchant.reader.monitoring.JsonRpcCallResultLogger;
import com.fenvevo.merchant.reader.network.SSLOkHttpClientFactory;

import okhttp3.OkHttpClient;

import toothpick.Scope;
import toothpick.Toothpick;
import toothpick.config.Module;

/**
 * The merchant reader module's state: its Toothpick scope, which the module's classes look their
 * dependencies up in, and its settings. The SDK installs the stub identity and base analytics
 * modules; the module's own classes are built by their generated factories.
 */
public final class ReaderModuleCoreState {
  /**
   * Name of the private preferences file ReaderCoreModule opens; both preference managers read it
   * through the scope's single SharedPreferences binding.
   */
  private static final String PREFERENCES_NAME = "merchant_reader";

  /**
   * Replaced by each init and returned by Instance(); null until the first init.
   */
  private static ReaderModuleCoreState sInstance;

  /**
   * Static rather than per instance, so each init overwrites what getApiTriangleUrl and byPassSSL
   * return.
   */
  private static String sApiTriangleUrl;

  private static boolean sByPassSSL;

  private final Scope mScope;

  private ReaderModuleCoreState(Scope scope) {
    mScope = scope;
  }

  /**
   * Opens the module's scope. apiTriangleUrl is the JSON-RPC API whose calls are monitored;
   * byPassSSL drops the TLS restrictions of the module's HTTP client.
   */
  public static synchronized ReaderModuleCoreState init(Context context, String apiTriangleUrl,
      boolean byPassSSL) {
    // A repeated init closes the old scope first; otherwise openScope with the same key would
    // return the scope that is already open, and the new modules would be installed on top of the
    // old bindings.
    if (sInstance != null) {
      Toothpick.closeScope(ReaderModuleCoreState.class);
    }
    // Stored before the scope is opened, so the static getters already return the new values while
    // the modules are built.
    sApiTriangleUrl = apiTriangleUrl;
    sByPassSSL = byPassSSL;
    Scope scope = Toothpick.openScope(ReaderModuleCoreState.class);
    // sInstance is replaced before the modules are installed; the new instance keeps only the
    // scope, which receives its bindings on the next line.
    sInstance = new ReaderModuleCoreState(scope);
    // The application context is bound so that the long-lived scope holds it rather than the
    // context the caller passed.
    scope.installModules(new ToothpickSDKBaseAnalyticsModule(), new ToothpickReaderStubIdentityModule(),
        new ReaderCoreModule(context.getApplicationContext(), scope));
    return sInstance;
  }

  /**
   * Returns the instance from the latest init, or null if init has not run.
   */
  public static ReaderModuleCoreState Instance() {
    return sInstance;
  }

  /**
   * Resolves clazz from the module's scope; for the provider bindings in ReaderCoreModule, each
   * call builds a new object.
   */
  public <T> T get(Class<T> clazz) {
    return mScope.getInstance(clazz);
  }

  public static String getApiTriangleUrl() {
    return sApiTriangleUrl;
  }

  public static boolean byPassSSL() {
    return sByPassSSL;
  }

  /**
   * The app's context and the module's own objects, each built by its Dagger factory or members
   * injector from the scope.
   */
  private static final class ReaderCoreModule extends Module {
    /**
     * toInstance bindings hand out the same object on every lookup, while toProviderInstance
     * bindings call their provider each time, so two lookups of ReaderCoreManager give two
     * managers, each with its own CardReaderHelper and two new BluetoothHelpers.
     */
    ReaderCoreModule(Context context, Scope scope) {
      // MODE_PRIVATE makes the file accessible only to this app.
      SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      bind(Context.class).toInstance(context);
      bind(SharedPreferences.class).toInstance(preferences);
      bind(ConfigProvider.class).toInstance(new ConfigProvider(true, false));
      bind(DeviceInformation.class).toInstance(new DeviceInformation(context));
      bind(PermissionUtils.class).toInstance(new PermissionUtils());
      // Built once, when the module is constructed, and shared by every JsonRpcHttpClient the
      // scope creates.
      bind(OkHttpClient.class).toInstance(SSLOkHttpClientFactory.get(context));
      // Constructor references serve as providers, so each lookup builds a new object.
      bind(BluetoothHelper.class).toProviderInstance(BluetoothHelper::new);
      bind(AffiliateModel.class).toProviderInstance(AffiliateModel::new);
      bind(ReaderConfigurationModel.class).toProviderInstance(ReaderConfigurationModel::new);
      bind(IdentityPreferencesManager.class).toProviderInstance(
          IdentityPreferencesManager_Factory.create(scope.getProvider(SharedPreferences.class)));
      // IdentityAuthLoginFeatureFlag and AuthManager are not bound in this module; they are
      // resolved from the scope only when an IdentityModel is built.
      bind(IdentityModel.class).toProviderInstance(IdentityModel_Factory.create(
          scope.getProvider(IdentityAuthLoginFeatureFlag.class), scope.getProvider(AuthManager.class),
          scope.getProvider(IdentityPreferencesManager.class)));
      bind(UserLoginStateProvider.class).toProviderInstance(
          UserLoginStateProvider_Factory.create(scope.getProvider(IdentityModel.class)));
      // ReaderPreferencesManager is bound only further down. This still works because a Dagger
      // factory calls its providers only when asked for a helper, not here.
      bind(TipOnCardReaderHelper.class).toProviderInstance(TipOnCardReaderHelper_Factory.create(
          scope.getProvider(ReaderPreferencesManager.class), scope.getProvider(RemoteConfiguration.class),
          scope.getProvider(IdentityModel.class)));
      // ReaderPreferencesManager receives its dependencies in fields, so the provider constructs
      // it and then runs the members injector with the scope's SharedPreferences and Context.
      bind(ReaderPreferencesManager.class).toProviderInstance(() -> {
        ReaderPreferencesManager manager = new ReaderPreferencesManager();
        ReaderPreferencesManager_MembersInjector.create(scope.getProvider(SharedPreferences.class),
            scope.getProvider(Context.class)).injectMembers(manager);
        return manager;
      });
      // The helper's BluetoothHelper field comes from a provider binding, so each helper gets a
      // new one.
      bind(CardReaderHelper.class).toProviderInstance(() -> {
        CardReaderHelper helper = new CardReaderHelper();
        CardReaderHelper_MembersInjector.create(scope.getProvider(BluetoothHelper.class)).injectMembers(helper);
        return helper;
      });
      bind(ReaderQualityIndicatorEventHandler.class).toProviderInstance(
          ReaderQualityIndicatorEventHandler_Factory.create(scope.getProvider(ReaderPreferencesManager.class),
              scope.getProvider(CardReaderHelper.class), scope.getProvider(PythiaMonitoringLogger.class)));
      // Shares the single OkHttpClient and DeviceInformation bound above; the trackers and the
      // call result logger come from the other installed modules or the scope.
      bind(JsonRpcHttpClient.class).toProviderInstance(JsonRpcHttpClient_Factory.create(
          scope.getProvider(OkHttpClient.class), scope.getProvider(AnalyticsTracker.class),
          scope.getProvider(CrashTracker.class), scope.getProvider(JsonRpcCallResultLogger.class),
          scope.getProvider(DeviceInformation.class)));
      // The members injector fills the manager's eleven injected fields, with the providers listed
      // in the order ReaderCoreManager declares its fields.
      bind(ReaderCoreManager.class).toProviderInstance(() -> {
        ReaderCoreManager manager = new ReaderCoreManager();
        ReaderCoreManager_MembersInjector.create(scope.getProvider(ReaderConfigurationModel.class),
            scope.getProvider(ReaderPreferencesManager.class), scope.getProvider(BluetoothHelper.class),
            scope.getProvider(AnalyticsTracker.class), scope.getProvider(PythiaMonitoringLogger.class),
            scope.getProvider(CardReaderHelper.class), scope.getProvider(AffiliateModel.class),
            scope.getProvider(CrashTracker.class), scope.getProvider(PermissionUtils.class),
            scope.getProvider(RemoteConfiguration.class), scope.getProvider(ConfigProvider.class))
            .injectMembers(manager);
        return manager;
      });
    }
  }
}
