package com.zenvaria.tv.data.repository

import android.content.Context
import com.zenvaria.tv.data.api.TmdbApi
import com.zenvaria.tv.data.api.TraktApi
import com.zenvaria.tv.standin.TraktStandIn
import com.zenvaria.tv.util.Constants
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** A Retrofit API of type [T] at [baseUrl], as the DI module builds it. */
inline fun <reified T> retrofitApi(baseUrl: String): T = Retrofit.Builder().baseUrl(baseUrl).client(OkHttpClient())
    .addConverterFactory(GsonConverterFactory.create()).build().create(T::class.java)

/**
 * A TraktRepository pointed at [standIn] (API and token proxy); TMDB points at a closed port, so
 * hydration keeps Trakt's own titles.
 */
fun traktRepository(
    context: Context,
    profiles: ProfileManager,
    standIn: TraktStandIn? = null,
    syncService: dagger.Lazy<TraktSyncService> = dagger.Lazy { throw IllegalStateException("no sync service") },
): TraktRepository {
    val base = standIn?.url ?: "http://127.0.0.1:9"
    Constants.TRAKT_BASE_URL = "$base/"
    Constants.TRAKT_PROXY_URL = "$base/proxy"
    return TraktRepository(context, retrofitApi<TraktApi>("$base/"), retrofitApi<TmdbApi>("http://127.0.0.1:9/"), profiles, OkHttpClient(), syncService)
}

/** A WatchHistoryRepository whose sync service reaches no server (not signed in). */
fun watchHistoryRepository(context: Context, profiles: ProfileManager, trakt: TraktRepository) = WatchHistoryRepository(
    TraktSyncService(context, trakt.traktApi, { throw IllegalStateException("no Supabase") }, trakt, profiles)
)
