package com.zenvaria.tv.ui.screens.cameras;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Cannot be instantiated. Both nested modules must use the same LazyClassKey so the ViewModel
 * binding and its key entry line up.
 */
public final class CamerasViewModel_HiltModules {
  private CamerasViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CamerasViewModel.class)
    public abstract ViewModel binds(CamerasViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CamerasViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
