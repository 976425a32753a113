package com.zenvaria.tv.standin

import com.zenvaria.tv.util.Constants

/**
 * Starts every stand-in server in stubs/server once per JVM and points the app at them through the
 * System properties that util/Constants.kt reads. The start command and the tests call [start] before
 * the app's MainActivity is created.
 */
object StandIns {
    private var started = false

    /** The Trakt stand-in, for a run or test that approves a device code. */
    var trakt: TraktStandIn? = null

    /** The account the Supabase stand-in holds from the start. */
    const val EMAIL = "viewer@example.com"
    const val PASSWORD = "secret-pass"

    lateinit var supabase: SupabaseStandIn
        private set

    /** Not pointed at by default: a run sets the sync_server_url setting to its url to use it. */
    lateinit var syncServer: SyncServerStandIn
        private set

    /** Plex's account service and a home media server, at `zenvaria.plex.tvUrl`. */
    lateinit var plex: PlexStandIn
        private set

    @Synchronized
    fun start() {
        if (started) return
        started = true
        // Each stand-in: val x = XStandIn().start(); System.setProperty("zenvaria.x.baseUrl", x.url)
        trakt = TraktStandIn().withSampleAccount().apply { start(); System.setProperty("zenvaria.trakt.baseUrl", "$url/"); System.setProperty("zenvaria.trakt.proxyUrl", "$url/proxy") }
        Constants.TRAKT_BASE_URL = "${trakt!!.url}/"
        Constants.TRAKT_PROXY_URL = "${trakt!!.url}/proxy"
        supabase = SupabaseStandIn().apply { start(); addAccount(EMAIL, PASSWORD) }
        System.setProperty("zenvaria.supabase.url", supabase.url)
        System.setProperty("zenvaria.supabase.anonKey", "stand-in-anon-key")
        // Also where Constants was read before this call.
        Constants.SUPABASE_URL = supabase.url
        Constants.SUPABASE_ANON_KEY = "stand-in-anon-key"
        syncServer = SyncServerStandIn().apply { start() }
        plex = PlexStandIn().apply { start(); System.setProperty("zenvaria.plex.tvUrl", url); Constants.PLEX_TV_URL = url }
        TmdbStandIn().apply { start() }.let { tmdb ->
            System.setProperty("zenvaria.tmdb.baseUrl", "${tmdb.url}/3/"); System.setProperty("zenvaria.tmdb.apiKey", tmdb.key)
            System.setProperty("zenvaria.tmdb.imageBaseUrl", "${tmdb.url}/t/p/")
            Constants.TMDB_BASE_URL = "${tmdb.url}/3/"
            Constants.TMDB_API_KEY = tmdb.key
            Constants.TMDB_IMAGE_BASE_URL = "${tmdb.url}/t/p/"
        }
    }
}
