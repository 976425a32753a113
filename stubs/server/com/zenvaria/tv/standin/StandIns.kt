package com.zenvaria.tv.standin

/**
 * Starts every stand-in server in stubs/server once per JVM and points the app at them through the
 * System properties that util/Constants.kt reads. The start command and the tests call [start] before
 * the app's MainActivity is created.
 */
object StandIns {
    private var started = false

    /** IPTV playlists, guide and portals; the URLs are user settings, so tests save them through the app's config code. */
    lateinit var iptv: IptvStandIn

    @Synchronized
    fun start() {
        if (started) return
        started = true
        // Each stand-in: val x = XStandIn().start(); System.setProperty("zenvaria.x.baseUrl", x.url)
        iptv = IptvStandIn().apply { start() }
    }
}
