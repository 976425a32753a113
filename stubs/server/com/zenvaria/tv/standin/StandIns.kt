package com.zenvaria.tv.standin

/**
 * Starts every stand-in server in stubs/server once per JVM and points the app at them through the
 * System properties that util/Constants.kt reads. The start command and the tests call [start] before
 * the app's MainActivity is created.
 */
object StandIns {
    private var started = false

    /** The Trakt stand-in, for a run or test that approves a device code. */
    var trakt: TraktStandIn? = null

    @Synchronized
    fun start() {
        if (started) return
        started = true
        // Each stand-in: val x = XStandIn().start(); System.setProperty("zenvaria.x.baseUrl", x.url)
        trakt = TraktStandIn().withSampleAccount().apply { start(); System.setProperty("zenvaria.trakt.baseUrl", "$url/"); System.setProperty("zenvaria.trakt.proxyUrl", "$url/proxy") }
    }
}
