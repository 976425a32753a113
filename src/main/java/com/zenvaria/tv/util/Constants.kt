package com.zenvaria.tv.util

/**
 * Service endpoints and built-in credentials.
 *
 * Every value can be replaced at start-up through a System property (for instance to point a test
 * run at a stand-in server on 127.0.0.1), and at run time, since all of them are `var`.
 * No built-in API keys ship with the app: the key values stay empty unless a System property or
 * the user's settings (USER_TMDB_API_KEY, USER_TRAKT_CLIENT_ID, ...) fill them.
 */
object Constants {
    var TMDB_BASE_URL: String = property("zenvaria.tmdb.baseUrl", "https://api.themoviedb.org/3/")
    /** Host and path prefix of TMDB artwork; a size ("w500") and the image path follow. */
    var TMDB_IMAGE_BASE_URL: String = property("zenvaria.tmdb.imageBaseUrl", "https://image.tmdb.org/t/p/")
    var TRAKT_BASE_URL: String = property("zenvaria.trakt.baseUrl", "https://api.trakt.tv/")

    /** Supabase function that forwards Trakt token requests; no default endpoint is known. */
    var TRAKT_PROXY_URL: String = property("zenvaria.trakt.proxyUrl", "")

    /** The cloud account's Supabase project; no default project is known. */
    var SUPABASE_URL: String = property("zenvaria.supabase.url", "")

    /** Latest-release feed of the app's updater ({tag_name, assets}); no default feed is known. */
    var UPDATE_FEED_URL: String = property("zenvaria.update.feedUrl", "")

    /** MDBList host of the preinstalled list catalogs. */
    var MDBLIST_BASE_URL: String = property("zenvaria.mdblist.baseUrl", "https://mdblist.com")

    /** Plex's account service: PIN login and the account's servers. */
    var PLEX_TV_URL: String = property("zenvaria.plex.tvUrl", "https://plex.tv")

    /** Kitsu's JSON:API, where anime episodes find the Kitsu id addons know them by. */
    var KITSU_BASE_URL: String = property("zenvaria.kitsu.baseUrl", "https://kitsu.io/api/edge/")

    var TMDB_API_KEY: String = property("zenvaria.tmdb.apiKey", "")
    var SUPABASE_ANON_KEY: String = property("zenvaria.supabase.anonKey", "")

    private fun property(name: String, default: String): String = System.getProperty(name) ?: default
}
