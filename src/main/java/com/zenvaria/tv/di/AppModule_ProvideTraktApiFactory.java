package com.zenvaria.tv.di;

import com.zenvaria.tv.data.api.TraktApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import okhttp3.OkHttpClient;

/**
 * Supplies TraktApi through AppModule. Each get() builds a new instance, so any scoping or caching
 * of the client happens outside this class.
 */
public final class AppModule_ProvideTraktApiFactory implements Factory<TraktApi> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public AppModule_ProvideTraktApiFactory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public TraktApi get() {
    return provideTraktApi(okHttpClientProvider.get());
  }

  public static AppModule_ProvideTraktApiFactory create(
      javax.inject.Provider<OkHttpClient> okHttpClientProvider) {
    return new AppModule_ProvideTraktApiFactory(Providers.asDaggerProvider(okHttpClientProvider));
  }

  public static AppModule_ProvideTraktApiFactory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new AppModule_ProvideTraktApiFactory(okHttpClientProvider);
  }

  /**
   * checkNotNullFromProvides throws if AppModule returns null, so callers never receive a null
   * TraktApi.
   */
  public static TraktApi provideTraktApi(OkHttpClient okHttpClient) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideTraktApi(okHttpClient));
  }
}
