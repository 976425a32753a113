/*
 * Builds SearchViewModel instances for Dagger from five providers: media, catalog and watchlist
 * repositories, a continue-watching holder and an Android Context. The constructor stores the
 * providers, and get() resolves each one and passes the results to newInstance, which calls the
 * SearchViewModel constructor. The two create overloads differ only in the provider type they
 * accept.
 */
package com.zenvaria.tv.ui.screens.search;

import android.content.Context;

import com.zenvaria.tv.data.repository.CatalogRepository;
import com.zenvaria.tv.data.repository.ContinueWatchingHolder;
import com.zenvaria.tv.data.repository.MediaRepository;
import com.zenvaria.tv.data.repository.WatchlistRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class SearchViewModel_Factory implements Factory<SearchViewModel> {
  // Providers are stored rather than resolved values, so each get() call asks every provider
  // again; whether instances are shared between view models depends on how those providers are
  // bound.
  private final Provider<MediaRepository> mediaRepositoryProvider;

  private final Provider<CatalogRepository> catalogRepositoryProvider;

  private final Provider<WatchlistRepository> watchlistRepositoryProvider;

  private final Provider<ContinueWatchingHolder> cwHolderProvider;

  private final Provider<Context> contextProvider;

  public SearchViewModel_Factory(Provider<MediaRepository> mediaRepositoryProvider,
      Provider<CatalogRepository> catalogRepositoryProvider,
      Provider<WatchlistRepository> watchlistRepositoryProvider,
      Provider<ContinueWatchingHolder> cwHolderProvider, Provider<Context> contextProvider) {
    this.mediaRepositoryProvider = mediaRepositoryProvider;
    this.catalogRepositoryProvider = catalogRepositoryProvider;
    this.watchlistRepositoryProvider = watchlistRepositoryProvider;
    this.cwHolderProvider = cwHolderProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public SearchViewModel get() {
    // Providers are resolved left to right in the order of the SearchViewModel constructor
    // parameters; changing that constructor's parameter order requires the same change here and in
    // newInstance.
    return newInstance(mediaRepositoryProvider.get(), catalogRepositoryProvider.get(), watchlistRepositoryProvider.get(), cwHolderProvider.get(), contextProvider.get());
  }

  public static SearchViewModel_Factory create(
      javax.inject.Provider<MediaRepository> mediaRepositoryProvider,
      javax.inject.Provider<CatalogRepository> catalogRepositoryProvider,
      javax.inject.Provider<WatchlistRepository> watchlistRepositoryProvider,
      javax.inject.Provider<ContinueWatchingHolder> cwHolderProvider,
      javax.inject.Provider<Context> contextProvider) {
    // Each javax.inject.Provider is wrapped with Providers.asDaggerProvider, so this overload ends
    // in the same constructor as the Dagger-provider overload below.
    return new SearchViewModel_Factory(Providers.asDaggerProvider(mediaRepositoryProvider), Providers.asDaggerProvider(catalogRepositoryProvider), Providers.asDaggerProvider(watchlistRepositoryProvider), Providers.asDaggerProvider(cwHolderProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static SearchViewModel_Factory create(
      Provider<MediaRepository> mediaRepositoryProvider,
      Provider<CatalogRepository> catalogRepositoryProvider,
      Provider<WatchlistRepository> watchlistRepositoryProvider,
      Provider<ContinueWatchingHolder> cwHolderProvider, Provider<Context> contextProvider) {
    return new SearchViewModel_Factory(mediaRepositoryProvider, catalogRepositoryProvider, watchlistRepositoryProvider, cwHolderProvider, contextProvider);
  }

  // Takes already-resolved dependencies, so it can build a view model without any providers; get()
  // also builds through it.
  public static SearchViewModel newInstance(MediaRepository mediaRepository,
      CatalogRepository catalogRepository, WatchlistRepository watchlistRepository,
      ContinueWatchingHolder cwHolder, Context context) {
    return new SearchViewModel(mediaRepository, catalogRepository, watchlistRepository, cwHolder, context);
  }
}
