package com.zenvaria.tv.standin

/**
 * Starts every stand-in server in stubs/server once per JVM and points the app at them through the
 * System properties that util/Constants.kt reads. The start command and the tests call [start] before
 * the app's MainActivity is created.
 */
object StandIns {
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
        // Each stand-in: val x = XStandIn().start(); System.setProperty("zenvaria.x.baseUrl", x.url)
        TmdbStandIn().apply { start() }.let { tmdb ->
            System.setProperty("zenvaria.tmdb.baseUrl", "${tmdb.url}/3/"); System.setProperty("zenvaria.tmdb.apiKey", tmdb.key)
            System.setProperty("zenvaria.tmdb.imageBaseUrl", "${tmdb.url}/t/p/")
        }
    }
}
