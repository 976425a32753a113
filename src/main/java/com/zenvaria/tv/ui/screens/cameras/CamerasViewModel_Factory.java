/*
 * Builds CamerasViewModel instances for Dagger from a single FrigateRepository provider. The
 * provider is resolved on every get call, and the result goes to newInstance, which calls the
 * constructor.
 */
package com.zenvaria.tv.ui.screens.cameras;

import com.zenvaria.tv.data.repository.FrigateRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class CamerasViewModel_Factory implements Factory<CamerasViewModel> {
  private final Provider<FrigateRepository> frigateRepositoryProvider;

  public CamerasViewModel_Factory(Provider<FrigateRepository> frigateRepositoryProvider) {
    this.frigateRepositoryProvider = frigateRepositoryProvider;
  }

  @Override
  public CamerasViewModel get() {
    // The repository is fetched at call time, so each view model receives whatever instance the
    // provider yields at that moment.
    return newInstance(frigateRepositoryProvider.get());
  }

  /**
   * Wraps a javax.inject provider with Providers.asDaggerProvider before storing it.
   */
  public static CamerasViewModel_Factory create(
      javax.inject.Provider<FrigateRepository> frigateRepositoryProvider) {
    return new CamerasViewModel_Factory(Providers.asDaggerProvider(frigateRepositoryProvider));
  }

  public static CamerasViewModel_Factory create(
      Provider<FrigateRepository> frigateRepositoryProvider) {
    return new CamerasViewModel_Factory(frigateRepositoryProvider);
  }

  public static CamerasViewModel newInstance(FrigateRepository frigateRepository) {
    return new CamerasViewModel(frigateRepository);
  }
}
