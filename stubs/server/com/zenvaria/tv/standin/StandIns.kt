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
    /** IPTV playlists, guide and portals; the URLs are user settings, so tests save them through the app's config code. */
    lateinit var iptv: IptvStandIn
    /** Frigate cameras and Episeerr rules; both URLs are user settings, saved through the app's settings code. */
    lateinit var frigate: FrigateStandIn
    lateinit var episeerr: EpiseerrStandIn

    /** The webhook receiver; its "$url/hook" goes into the webhook settings (WEBHOOK_URLS_KEY). */
    var webhook: WebhookStandIn? = null

    /** The addon (catalogs, streams, subtitles); the app has it once its URL is installed like a user's addon. */
    lateinit var addon: AddonStandIn
        private set

    lateinit var mdblist: MdblistStandIn
        private set

    /** Not pointed at by default: -Dzenvaria.update.feedUrl=standin (or a test setting Constants.UPDATE_FEED_URL) uses it. */
    lateinit var updateFeed: UpdateFeedStandIn
        private set

    /** Plex's account service and a home media server, at `zenvaria.plex.tvUrl`. */
    lateinit var plex: PlexStandIn
        private set

    /** Kitsu's anime mappings, at `zenvaria.kitsu.baseUrl`. */
    lateinit var kitsu: KitsuStandIn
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
        mdblist = MdblistStandIn().apply { start() }.also { System.setProperty("zenvaria.mdblist.baseUrl", it.url); Constants.MDBLIST_BASE_URL = it.url }
        updateFeed = UpdateFeedStandIn().apply { start() }.also { if (Constants.UPDATE_FEED_URL == "standin") Constants.UPDATE_FEED_URL = it.feedUrl }
        plex = PlexStandIn().apply { start(); System.setProperty("zenvaria.plex.tvUrl", url); Constants.PLEX_TV_URL = url }
        TmdbStandIn().apply { start() }.let { tmdb ->
            System.setProperty("zenvaria.tmdb.baseUrl", "${tmdb.url}/3/"); System.setProperty("zenvaria.tmdb.apiKey", tmdb.key)
            System.setProperty("zenvaria.tmdb.imageBaseUrl", "${tmdb.url}/t/p/")
            Constants.TMDB_BASE_URL = "${tmdb.url}/3/"
            Constants.TMDB_API_KEY = tmdb.key
            Constants.TMDB_IMAGE_BASE_URL = "${tmdb.url}/t/p/"
        }
        kitsu = KitsuStandIn().apply { start(); System.setProperty("zenvaria.kitsu.baseUrl", "$url/api/edge/"); Constants.KITSU_BASE_URL = "$url/api/edge/" }
        iptv = IptvStandIn().apply { start() }
        addon = AddonStandIn().apply { start() }
        webhook = WebhookStandIn().apply { start() }
        frigate = FrigateStandIn().apply { start() }
        episeerr = EpiseerrStandIn().apply { start() }
    }
}
