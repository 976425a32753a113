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

    /** The stream addon stand-in; its URL is installed like a user's addon (StreamRepository.addCustomAddon). */
    var addon: AddonStandIn? = null

    /** The webhook receiver; its "$url/hook" goes into the webhook settings (WEBHOOK_URLS_KEY). */
    var webhook: WebhookStandIn? = null

    @Synchronized
    fun start() {
        if (started) return
        started = true
        // Each stand-in: val x = XStandIn().start(); System.setProperty("zenvaria.x.baseUrl", x.url)
        trakt = TraktStandIn().withSampleAccount().apply { start(); System.setProperty("zenvaria.trakt.baseUrl", "$url/"); System.setProperty("zenvaria.trakt.proxyUrl", "$url/proxy") }
        addon = AddonStandIn().apply { start() }
        webhook = WebhookStandIn().apply { start() }
    }
}
