/*
 * Builds HomeViewModel for tests from real repositories on a Robolectric context, with defaults a
 * test can override one at a time. Every built instance is kept in homeViewModels until a test
 * hands that list to TestStores.stop. awaitState, and its HomeViewModel.await form, poll a value
 * while advancing the main looper. A test therefore reads uiState only after the view model's
 * delayed work has had the chance to run.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.TestStores
import android.content.Context
import com.zenvaria.tv.data.repository.AuthRepository
import com.zenvaria.tv.data.repository.CatalogRepository
import com.zenvaria.tv.data.repository.CloudSyncRepository
import com.zenvaria.tv.data.repository.HomeServerRepository
import com.zenvaria.tv.data.repository.StreamRepository
import com.zenvaria.tv.data.repository.ContinueWatchingHolder
import com.zenvaria.tv.data.repository.IptvRepository
import com.zenvaria.tv.data.repository.LauncherContinueWatchingRepository
import com.zenvaria.tv.data.repository.MediaRepository
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.data.repository.TraktRepository
import com.zenvaria.tv.data.repository.TraktSyncService
import com.zenvaria.tv.data.repository.WatchHistoryRepository
import com.zenvaria.tv.data.repository.WatchlistRepository
import com.zenvaria.tv.data.repository.traktRepository
import com.zenvaria.tv.di.AppModule
import com.zenvaria.tv.updater.ApkDownloader
import com.zenvaria.tv.updater.AppUpdateRepository
import com.zenvaria.tv.updater.UpdatePreferences
import com.zenvaria.tv.updater.UpdateStatusManager
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/** The home view models the tests made and have not stopped (TestStores.stop). */
internal val homeViewModels = mutableListOf<HomeViewModel>()

/** Home's view model on the app's stores and the stand-ins, built with the parts a test hands it. */
internal fun homeViewModel(
    context: Context,
    profiles: ProfileManager,
    trakt: TraktRepository = traktRepository(context, profiles),
    history: WatchHistoryRepository = WatchHistoryRepository(
        TraktSyncService(context, trakt.traktApi, { AppModule.provideSupabaseApi(OkHttpClient()) }, trakt, profiles)
    ),
    watchlist: WatchlistRepository = WatchlistRepository(context, profiles),
    media: MediaRepository = TestStores.mediaRepository(),
    catalogs: CatalogRepository = CatalogRepository(context, profiles),
    updates: UpdateStatusManager = UpdateStatusManager(),
): HomeViewModel {
    // Defaults are evaluated in order, so the default trakt and history are built on the profiles
    // passed in. This one OkHttpClient is shared by the update, download, Frigate, IPTV and home
    // server repositories. StreamRepository gets its own HomeServerRepository and IptvRepository
    // on the same client, and CloudSyncRepository gets the same watchlist as the view model.
    val http = AppModule.provideOkHttpClient()
    // The new instance is appended to homeViewModels before it is returned, so a test that fails
    // later still leaves it for cleanup.
    return HomeViewModel(context, media, history, watchlist, ContinueWatchingHolder(), LauncherContinueWatchingRepository(context, trakt),
        catalogs, AppUpdateRepository(context, http), updates, UpdatePreferences(context), ApkDownloader(http),
        com.zenvaria.tv.data.repository.FrigateRepository(context, http), IptvRepository(context, profiles, http),
        com.zenvaria.tv.data.repository.HomeServerRepository(context, http),
        StreamRepository(context, profiles, http, HomeServerRepository(context, http), IptvRepository(context, profiles, http)),
        CloudSyncRepository(context, http, watchlist, AuthRepository(context), ProfileRepository(context)), profiles, trakt).also { homeViewModels += it }
}

/** Lets the main looper run until [check] holds for what [read] gives; fails after ten seconds. */
internal fun <S> awaitState(what: String, read: () -> S, check: (S) -> Boolean): S {
    // The deadline is wall time, and the timeout message includes the latest value read.
    val end = System.currentTimeMillis() + 10_000
    while (!check(read())) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what: ${read()}")
        // The main clock moves with the wait, so the view model's delays run.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        // The real sleep gives other threads time between polls while the looper clock also moves.
        Thread.sleep(20)
    }
    // Reads once more after the check passed, so the returned value can be newer than the one that
    // was checked.
    return read()
}

/**
 * Polls uiState.value and returns the state read after the check holds.
 */
internal fun HomeViewModel.await(what: String, check: (HomeUiState) -> Boolean): HomeUiState = awaitState(what, { uiState.value }, check)
