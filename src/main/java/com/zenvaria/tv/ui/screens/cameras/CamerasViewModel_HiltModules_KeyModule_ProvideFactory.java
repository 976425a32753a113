package com.zenvaria.tv.ui.screens.cameras;

import dagger.internal.Factory;

/**
 * Yields the constant true under the CamerasViewModel key. It holds no state, so create() always
 * returns the same single instance.
 */
public final class CamerasViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CamerasViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CamerasViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CamerasViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CamerasViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
