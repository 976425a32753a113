/*
 * Builds CollectionDetailsViewModel instances for Dagger from catalog and media repository
 * providers. The constructor stores both providers, get resolves them on each call, and
 * newInstance passes the two values to the view model constructor in that order.
 */
package com.zenvaria.tv.ui.screens.collections;

import com.zenvaria.tv.data.repository.CatalogRepository;
import com.zenvaria.tv.data.repository.MediaRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class CollectionDetailsViewModel_Factory implements Factory<CollectionDetailsViewModel> {
  private final Provider<CatalogRepository> catalogRepositoryProvider;

  private final Provider<MediaRepository> mediaRepositoryProvider;

  public CollectionDetailsViewModel_Factory(
      Provider<CatalogRepository> catalogRepositoryProvider,
      Provider<MediaRepository> mediaRepositoryProvider) {
    this.catalogRepositoryProvider = catalogRepositoryProvider;
    this.mediaRepositoryProvider = mediaRepositoryProvider;
  }

  @Override
  public CollectionDetailsViewModel get() {
    // The catalog repository is resolved before the media repository; if the first provider
    // throws, the second is never asked.
    return newInstance(catalogRepositoryProvider.get(), mediaRepositoryProvider.get());
  }

  /**
   * Accepts javax.inject providers and wraps each one with Providers.asDaggerProvider before
   * storing it.
   */
  public static CollectionDetailsViewModel_Factory create(
      javax.inject.Provider<CatalogRepository> catalogRepositoryProvider,
      javax.inject.Provider<MediaRepository> mediaRepositoryProvider) {
    return new CollectionDetailsViewModel_Factory(Providers.asDaggerProvider(catalogRepositoryProvider), Providers.asDaggerProvider(mediaRepositoryProvider));
  }

  /**
   * Providers that already have Dagger's type are stored as given, with no wrapping.
   */
  public static CollectionDetailsViewModel_Factory create(
      Provider<CatalogRepository> catalogRepositoryProvider,
      Provider<MediaRepository> mediaRepositoryProvider) {
    return new CollectionDetailsViewModel_Factory(catalogRepositoryProvider, mediaRepositoryProvider);
  }

  /**
   * Builds the view model directly from repositories the caller has already resolved.
   */
  public static CollectionDetailsViewModel newInstance(CatalogRepository catalogRepository,
      MediaRepository mediaRepository) {
    return new CollectionDetailsViewModel(catalogRepository, mediaRepository);
  }
}
