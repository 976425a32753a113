package com.zenvaria.tv.ui.screens.collections;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CollectionDetailsViewModel_HiltModules {
  private CollectionDetailsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds CollectionDetailsViewModel to the ViewModel map under its class key. The KeyModule
     * entry below must use the same key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(CollectionDetailsViewModel.class)
    public abstract ViewModel binds(CollectionDetailsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds true under that same key, so the key map lists this ViewModel.
     */
    @Provides
    @IntoMap
    @LazyClassKey(CollectionDetailsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
