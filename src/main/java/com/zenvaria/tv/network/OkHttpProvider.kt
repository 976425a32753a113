package com.zenvaria.tv.network

import android.content.Context
import android.os.Build
import coil.ImageLoader
import okhttp3.Dns
import okhttp3.OkHttpClient
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * DNS resolvers the user can pick. Only the system resolver is available: this build has no
 * DNS-over-HTTPS client on its class path.
 */
enum class DnsProvider {
    SYSTEM
}

/** Shared HTTP clients. All of them resolve host names through [dns]. */
object OkHttpProvider {
    /** Resolver chosen in settings; read on every lookup, so a change applies to existing clients. */
    @Volatile
    var dnsProvider: DnsProvider = DnsProvider.SYSTEM

    /** Resolves with the current [dnsProvider]. */
    val dns: Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> = resolverFor(dnsProvider).lookup(hostname)
    }

    /** Shared client for API and image requests. */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(dns)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                // A User-Agent set by the caller is kept.
                if (request.header("User-Agent") != null) {
                    chain.proceed(request)
                } else {
                    chain.proceed(request.newBuilder().header("User-Agent", getUserAgent()).build())
                }
            }
            .build()
    }

    /** Client for media URLs: shares the pool of [client], follows redirects, waits longer for data. */
    val playbackClient: OkHttpClient by lazy {
        client.newBuilder()
            .followRedirects(true)
            .followSslRedirects(true)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    fun getUserAgent(): String = "Zenvaria/1.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"

    /** Parses a stored provider name (case-insensitive); blank or unknown names give [DnsProvider.SYSTEM]. */
    fun parseDnsProvider(value: String): DnsProvider =
        DnsProvider.entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) } ?: DnsProvider.SYSTEM

    /** Coil image loader that uses the shared [client]. */
    fun createCoilImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .okHttpClient { client }
            .build()

    private fun resolverFor(provider: DnsProvider): Dns = when (provider) {
        DnsProvider.SYSTEM -> Dns.SYSTEM
    }
}
