package com.zenvaria.tv.standin

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/**
 * Stands in for an addon server (the addon protocol: GET /manifest.json, /stream/{type}/{id}.json,
 * /subtitles/{type}/{id}.json; series ids are imdbId:season:episode, anime episodes kitsu:animeId:episode). Its streams point at short
 * WAV files it makes and serves itself under /media/, its subtitles at SRT files under /subs/.
 * Ids it holds no data for get an empty list, as addons answer.
 * Its catalogs: GET /catalog/{type}/{id}.json and /catalog/{type}/{id}/skip={n}.json give [pageSize]
 * metas from position n of that catalog. Titles are those of the TMDB stand-in: most metas carry
 * "tmdb:<id>", some only an IMDb-style id, name and year, as addons do. A catalog named in [failing]
 * answers 500.
 */
class AddonStandIn : StandInServer() {
    class Stream(val name: String, val title: String, val media: String, val cached: Boolean = false)
    class Sub(val id: String, val lang: String, val text: String)
    class Meta(val id: String, val type: String, val name: String, val releaseInfo: String)
    class Catalog(val type: String, val id: String, val name: String, val metas: List<Meta>)

    val catalogs = listOf(
        Catalog("movie", "popular", "Addon Popular Movies", listOf(
            Meta("tmdb:9104", "movie", "Midnight Ferry", "2026"),
            Meta("tmdb:9101", "movie", "The Lantern Keeper", "2026"),
            Meta("tt9000103", "movie", "Paper Crowns", "2026"),
            Meta("tmdb:9106", "movie", "Clockwork Garden", "2025"),
            Meta("tmdb:9107", "movie", "Harbor Lights", "2026"),
            Meta("tmdb:9102", "movie", "Orbit of Ash", "2026"),
            Meta("tmdb:9105", "movie", "The Lantern Keeper II", "2027"),
        )),
        Catalog("series", "fresh", "Addon Fresh Series", listOf(
            Meta("tmdb:7203", "series", "Cinder Roads", "2026"),
            Meta("tt9000202", "series", "The Quiet Office", "2025"),
            Meta("tmdb:7201", "series", "Northwind Station", "2026"),
            Meta("tmdb:7304", "series", "Old Moon Chronicles", "2019"),
        )),
    )

    /** Metas per catalog page. */
    var pageSize = 3

    /** "type/id" of catalogs that fail. */
    val failing = mutableSetOf<String>()


    /** Streams by addon id (movies: imdb id; episodes: imdbId:season:episode). */
    val streams = mutableMapOf(
        "tt0133093" to listOf(
            Stream("Stand-in 1080p", "Simulated.1999.1080p.WEB\n1.4 GB", "simulated-1080"),
            Stream("Stand-in 720p", "Simulated.1999.720p.WEB\n700 MB", "simulated-720"),
            Stream("Stand-in 2160p", "Simulated.1999.2160p.CAM\n9.8 GB", "simulated-cam"),
        ),
        "tt0944947:1:1" to listOf(Stream("Stand-in 1080p", "Northern.Crown.S01E01.1080p\n2.1 GB", "crown-s1e1")),
        "tt0944947:1:2" to listOf(Stream("Stand-in 1080p", "Northern.Crown.S01E02.1080p\n2.0 GB", "crown-s1e2")),
        "kitsu:4102:1" to listOf(Stream("Stand-in 1080p", "Old.Moon.Chronicles.Part.2.E01.1080p\n1.1 GB", "oldmoon-p2e1")),
    )
    val subtitles = mutableMapOf(
        "tt0133093" to listOf(
            Sub("sim-en", "eng", "1\n00:00:00,000 --> 00:00:02,000\nWake up.\n"),
            Sub("sim-es", "spa", "1\n00:00:00,000 --> 00:00:02,000\nDespierta.\n"),
        ),
        "tt0944947:1:1" to listOf(
            Sub("Northern.Crown.S01E01.1080p.WEB", "eng", "1\n00:00:00,000 --> 00:00:02,000\nThe crown is cold.\n"),
            Sub("Northern.Crown.S01E01.720p.HDTV", "eng", "1\n00:00:00,000 --> 00:00:02,000\nThe crown is cold.\n"),
            Sub("Northern.Crown.S01E01.es", "spa", "1\n00:00:00,000 --> 00:00:02,000\nLa corona está fría.\n"),
        ),
    )
    /** Seconds of sound in each WAV file. */
    var mediaSeconds = 3

    /** Media answered only after this many milliseconds, by name; other requests go on meanwhile. */
    val mediaDelayMs = java.util.concurrent.ConcurrentHashMap<String, Long>()
    override val concurrent = true

    private val gson = Gson()

    override fun handle(request: Request): Response {
        val path = request.path.trimEnd('/')
        return when {
            path == "/manifest.json" -> json(gson.toJson(mapOf(
                "id" to "org.standin.catalogs",
                "version" to "1.0.0",
                "name" to "Stand-in Addon",
                "resources" to listOf("catalog", "stream", "subtitles"),
                "types" to listOf("movie", "series"),
                "idPrefixes" to listOf("tt", "kitsu"),
                "catalogs" to catalogs.map { mapOf("type" to it.type, "id" to it.id, "name" to it.name, "extra" to listOf(mapOf("name" to "skip"))) },
            )))
            path.startsWith("/catalog/") -> catalogPage(path)
            path.startsWith("/stream/") -> {
                val id = path.substringAfterLast('/').removeSuffix(".json")
                val list = streams[id].orEmpty().joinToString(",") { s ->
                    """{"name":"${s.name}","title":"${s.title.replace("\n", "\\n")}","url":"$url/media/${s.media}.wav","behaviorHints":{"bingeGroup":"standin-${s.name.substringAfterLast(' ')}","cached":${s.cached}}}"""
                }
                json("""{"streams":[$list]}""")
            }
            path.startsWith("/subtitles/") -> {
                val id = path.substringAfterLast('/').removeSuffix(".json")
                val list = subtitles[id].orEmpty().joinToString(",") { """{"id":"${it.id}","url":"$url/subs/${it.id}.srt","lang":"${it.lang}"}""" }
                json("""{"subtitles":[$list]}""")
            }
            path.startsWith("/subs/") -> {
                val id = path.substringAfterLast('/').removeSuffix(".srt")
                val sub = subtitles.values.flatten().firstOrNull { it.id == id } ?: return notFound()
                Response(200, sub.text, "application/x-subrip")
            }
            path.startsWith("/media/") && path.endsWith(".wav") -> {
                mediaDelayMs[path.substringAfterLast('/').removeSuffix(".wav")]?.let { Thread.sleep(it) }
                Response(200, "", "audio/wav", bytes = wav(mediaSeconds))
            }
            else -> notFound()
        }
    }

    private fun catalogPage(path: String): Response {
        val segments = path.removeSuffix(".json").trim('/').split('/')
        if (segments.size !in 3..4) return notFound()
        val catalog = catalogs.firstOrNull { it.type == segments[1] && it.id == segments[2] } ?: return notFound()
        if ("${catalog.type}/${catalog.id}" in failing) return Response(500, """{"error":"catalog unavailable"}""")
        val skip = segments.getOrNull(3)?.takeIf { it.startsWith("skip=") }?.removePrefix("skip=")?.toIntOrNull() ?: 0
        return json(gson.toJson(mapOf("metas" to catalog.metas.drop(skip).take(pageSize))))
    }

    /**
     * A mono 8 kHz mu-law WAV of a 440 Hz tone. Mu-law needs a decoder, which the Robolectric host
     * has none of, so ExoPlayer plays it on its own clock there (at device time), not as fast as
     * PCM frames can be written to the host's AudioTrack.
     */
    internal fun wav(seconds: Int): ByteArray {
        val rate = 8000
        val samples = rate * seconds
        val data = ByteArray(samples) { i -> muLaw((sin(2 * PI * 440 * i / rate) * 8000).toInt()) }
        val header = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(38 + samples); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(18); putShort(7); putShort(1); putInt(rate); putInt(rate); putShort(1); putShort(8); putShort(0)
            put("data".toByteArray()); putInt(samples)
        }
        return ByteArrayOutputStream().apply { write(header.array()); write(data) }.toByteArray()
    }

    private fun muLaw(sample: Int): Byte {
        val sign = if (sample < 0) 0x80 else 0
        val magnitude = minOf(kotlin.math.abs(sample), 32635) + 0x84
        var exponent = 7
        var mask = 0x4000
        while (exponent > 0 && (magnitude and mask) == 0) { exponent--; mask = mask shr 1 }
        val mantissa = (magnitude shr (exponent + 3)) and 0x0F
        return (sign or (exponent shl 4) or mantissa).inv().toByte()
    }
}
