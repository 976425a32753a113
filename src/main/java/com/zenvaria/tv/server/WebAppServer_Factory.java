/*
 * Builds WebAppServer instances for Dagger from eight dependency providers: the Android Context,
 * the IPTV, watchlist, home-server and cloud-sync repositories, the player state holder, the TMDB
 * API client and the notification poll manager. The constructor only stores the providers, and
 * nothing is resolved until get runs. Each get call asks every provider for a value and hands the
 * results to newInstance, which calls the WebAppServer constructor directly. The two create
 * overloads differ only in which provider interface they accept.
 */
package com.zenvaria.tv.server;

import android.content.Context;

import com.zenvaria.tv.data.api.TmdbApi;
import com.zenvaria.tv.data.repository.CloudSyncRepository;
import com.zenvaria.tv.data.repository.HomeServerRepository;
import com.zenvaria.tv.data.repository.IptvRepository;
import com.zenvaria.tv.data.repository.NotificationPollManager;
import com.zenvaria.tv.data.repository.WatchlistRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class WebAppServer_Factory implements Factory<WebAppServer> {
  /**
   * These fields hold providers rather than values, so each get call fetches the instances
   * available at that moment. Whether those instances are shared depends on how each provider was
   * bound.
   */
  private final Provider<Context> contextProvider;

  private final Provider<IptvRepository> iptvRepositoryProvider;

  private final Provider<WatchlistRepository> watchlistRepositoryProvider;

  private final Provider<HomeServerRepository> homeServerRepositoryProvider;

  private final Provider<PlayerStateHolder> playerStateHolderProvider;

  private final Provider<TmdbApi> tmdbApiProvider;

  private final Provider<CloudSyncRepository> cloudSyncRepositoryProvider;

  private final Provider<NotificationPollManager> notificationPollManagerProvider;

  /**
   * Takes the providers in the same order as WebAppServer's constructor parameters. No null checks
   * run here, so a null provider fails only when get dereferences it.
   */
  public WebAppServer_Factory(Provider<Context> contextProvider,
      Provider<IptvRepository> iptvRepositoryProvider,
      Provider<WatchlistRepository> watchlistRepositoryProvider,
      Provider<HomeServerRepository> homeServerRepositoryProvider,
      Provider<PlayerStateHolder> playerStateHolderProvider, Provider<TmdbApi> tmdbApiProvider,
      Provider<CloudSyncRepository> cloudSyncRepositoryProvider,
      Provider<NotificationPollManager> notificationPollManagerProvider) {
    this.contextProvider = contextProvider;
    this.iptvRepositoryProvider = iptvRepositoryProvider;
    this.watchlistRepositoryProvider = watchlistRepositoryProvider;
    this.homeServerRepositoryProvider = homeServerRepositoryProvider;
    this.playerStateHolderProvider = playerStateHolderProvider;
    this.tmdbApiProvider = tmdbApiProvider;
    this.cloudSyncRepositoryProvider = cloudSyncRepositoryProvider;
    this.notificationPollManagerProvider = notificationPollManagerProvider;
  }

  @Override
  public WebAppServer get() {
    // Resolves the providers left to right, from context to the notification poll manager. If any
    // provider throws, the later ones are not called and no server is built. Each call returns a
    // new WebAppServer.
    return newInstance(contextProvider.get(), iptvRepositoryProvider.get(), watchlistRepositoryProvider.get(), homeServerRepositoryProvider.get(), playerStateHolderProvider.get(), tmdbApiProvider.get(), cloudSyncRepositoryProvider.get(), notificationPollManagerProvider.get());
  }

  /**
   * Overload for javax.inject providers: each one is wrapped with Providers.asDaggerProvider so
   * the fields can hold Dagger's Provider type.
   */
  public static WebAppServer_Factory create(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<IptvRepository> iptvRepositoryProvider,
      javax.inject.Provider<WatchlistRepository> watchlistRepositoryProvider,
      javax.inject.Provider<HomeServerRepository> homeServerRepositoryProvider,
      javax.inject.Provider<PlayerStateHolder> playerStateHolderProvider,
      javax.inject.Provider<TmdbApi> tmdbApiProvider,
      javax.inject.Provider<CloudSyncRepository> cloudSyncRepositoryProvider,
      javax.inject.Provider<NotificationPollManager> notificationPollManagerProvider) {
    return new WebAppServer_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(iptvRepositoryProvider), Providers.asDaggerProvider(watchlistRepositoryProvider), Providers.asDaggerProvider(homeServerRepositoryProvider), Providers.asDaggerProvider(playerStateHolderProvider), Providers.asDaggerProvider(tmdbApiProvider), Providers.asDaggerProvider(cloudSyncRepositoryProvider), Providers.asDaggerProvider(notificationPollManagerProvider));
  }

  /**
   * Overload for providers that already have Dagger's Provider type; they are passed through
   * unchanged.
   */
  public static WebAppServer_Factory create(Provider<Context> contextProvider,
      Provider<IptvRepository> iptvRepositoryProvider,
      Provider<WatchlistRepository> watchlistRepositoryProvider,
      Provider<HomeServerRepository> homeServerRepositoryProvider,
      Provider<PlayerStateHolder> playerStateHolderProvider, Provider<TmdbApi> tmdbApiProvider,
      Provider<CloudSyncRepository> cloudSyncRepositoryProvider,
      Provider<NotificationPollManager> notificationPollManagerProvider) {
    return new WebAppServer_Factory(contextProvider, iptvRepositoryProvider, watchlistRepositoryProvider, homeServerRepositoryProvider, playerStateHolderProvider, tmdbApiProvider, cloudSyncRepositoryProvider, notificationPollManagerProvider);
  }

  /**
   * Direct construction path that involves no providers, for callers that already hold all eight
   * dependencies. The argument order mirrors the constructor.
   */
  public static WebAppServer newInstance(Context context, IptvRepository iptvRepository,
      WatchlistRepository watchlistRepository, HomeServerRepository homeServerRepository,
      PlayerStateHolder playerStateHolder, TmdbApi tmdbApi,
      CloudSyncRepository cloudSyncRepository, NotificationPollManager notificationPollManager) {
    return new WebAppServer(context, iptvRepository, watchlistRepository, homeServerRepository, playerStateHolder, tmdbApi, cloudSyncRepository, notificationPollManager);
  }
}
