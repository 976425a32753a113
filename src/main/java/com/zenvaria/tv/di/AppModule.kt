/*
 * Supplies the shared HTTP client and one Retrofit service per remote API as singletons. Each API
 * is built by retrofit() from a base URL in Constants, the shared OkHttpClient and a Gson
 * converter. Only the Supabase API gets a client derived from the shared one, which adds a header
 * to every request.
 */
package com.zenvaria.tv.di

import com.zenvaria.tv.data.api.KitsuApi
import com.zenvaria.tv.data.api.SupabaseApi
import com.zenvaria.tv.data.api.TmdbApi
import com.zenvaria.tv.data.api.TraktApi
import com.zenvaria.tv.network.OkHttpProvider
import com.zenvaria.tv.util.Constants
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * Returns the single OkHttpProvider client, which each API provider below receives as its
     * parameter.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpProvider.client

    @Provides
    @Singleton
    fun provideTraktApi(okHttpClient: OkHttpClient): TraktApi = retrofit(Constants.TRAKT_BASE_URL, okHttpClient).create(TraktApi::class.java)

    @Provides
    @Singleton
    fun provideTmdbApi(okHttpClient: OkHttpClient): TmdbApi = retrofit(Constants.TMDB_BASE_URL, okHttpClient).create(TmdbApi::class.java)

    @Provides
    @Singleton
    fun provideKitsuApi(okHttpClient: OkHttpClient): KitsuApi = retrofit(Constants.KITSU_BASE_URL, okHttpClient).create(KitsuApi::class.java)

    /** The cloud account's PostgREST API; every request carries the project's anon key as apikey. */
    @Provides
    @Singleton
    fun provideSupabaseApi(okHttpClient: OkHttpClient): SupabaseApi = retrofit(
        Constants.SUPABASE_URL.trimEnd('/') + "/",
        okHttpClient.newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("apikey", Constants.SUPABASE_ANON_KEY).build())
        }.build()
    ).create(SupabaseApi::class.java)

    /**
     * Retrofit rejects a base URL that does not end in '/', which is why the Supabase URL is
     * trimmed and then given exactly one slash.
     */
    private fun retrofit(baseUrl: String, okHttpClient: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
