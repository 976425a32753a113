package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.network.OkHttpProvider

import java.net.InetAddress

// Switches the DNS provider, then resolves the image host with it.
internal fun lookupImageHost(value: String): Result<List<InetAddress>> {
    // The shared provider stays switched even if the lookup fails; lookup errors come back as
    // Result.
    OkHttpProvider.dnsProvider = OkHttpProvider.parseDnsProvider(value)
    return runCatching { OkHttpProvider.dns.lookup("image.tmdb.org") }
}
