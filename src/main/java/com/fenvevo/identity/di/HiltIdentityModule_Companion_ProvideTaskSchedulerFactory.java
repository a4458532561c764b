/*
 * Supplies a TaskScheduler from the HiltIdentityModule companion, which needs no inputs. Because
 * the factory holds no state, create returns one shared factory.
 */
package com.fenvevo.identity.di;

import com.fenvevo.identity.helper.TaskScheduler;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class HiltIdentityModule_Companion_ProvideTaskSchedulerFactory implements Provider<TaskScheduler> {
  @Override
  public TaskScheduler get() {
    return provideTaskScheduler();
  }

  public static HiltIdentityModule_Companion_ProvideTaskSchedulerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TaskScheduler provideTaskScheduler() {
    return Preconditions.checkNotNullFromProvides(HiltIdentityModule.Companion.provideTaskScheduler());
  }

  /**
   * Holder class: INSTANCE is created on first access through create, and class initialization
   * makes that creation happen once, even under concurrent calls.
   */
  private static final class InstanceHolder {
    private static final HiltIdentityModule_Companion_ProvideTaskSchedulerFactory INSTANCE = new HiltIdentityModule_Companion_ProvideTaskSchedulerFactory();
  }
}
