/*
 * Answers each provider endpoint from the fixed [channels], [movies] and [series] lists, with the
 * request path choosing the handler. Only the Stalker handshake keeps state: it stores a token per
 * MAC, and later calls must send that token together with the same MAC cookie.
 */
package com.zenvaria.tv.standin

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Stands in for an IPTV provider: an M3U playlist (/playlist.m3u, /empty.m3u), an XMLTV guide
 * (/epg.xml, programmes of 30 minutes placed around the current time), the Xtream player API
 * (/player_api.php, account demo/demo: live channels, the VOD list of [movies], the [series] list
 * and each series' episodes), the Stalker portal (/portal/server/load.php, MAC-bound token), the
 * channels' streams (/stream/<id>.ts, a tiny placeholder) and the films' and episodes' files
 * (/movie|series/demo/demo/<id>.wav, the addon stand-in's tone), all from [channels], [movies] and [series].
 */
class IptvStandIn : StandInServer() {
    class Channel(val id: String, val number: Int, val name: String, val group: String, val country: String)

    val channels = listOf(
        Channel("news1", 1, "Daily News", "UK | News", "UK"),
        Channel("sport1", 2, "Sport Arena", "UK | Sports", "UK"),
        Channel("kids1", 3, "Kids Planet", "Kids", "DE"),
        Channel("movies1", 4, "Movie Max", "Movies", "DE"),
        Channel("music1", 5, "Music Box", "Music", "FR")
    )
    /** An Xtream VOD entry; [tmdb] is blank where the provider names none, as with many real lists. */
    class Vod(val id: Int, val name: String, val year: String, val tmdb: String)
    class Series(val id: Int, val name: String, val year: String, val tmdb: String, val episodesPerSeason: Map<Int, Int>)

    val movies = listOf(
        Vod(301, "Midnight Ferry", "2026", "9104"),
        Vod(302, "Orbit of Ash (2026)", "", ""),
        Vod(303, "Paper Crowns", "2019", ""),
        Vod(304, "Cinder Roads S01E02", "2026", "")
    )
    val series = listOf(
        Series(401, "The Quiet Office", "2025", "", mapOf(1 to 3, 2 to 2)),
        Series(402, "Northwind Station (UK)", "2026", "", mapOf(1 to 2))
    )
    /** Paths of the film and episode files served, in order. */
    val servedFiles: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val groups = channels.map { it.group }.distinct()
    private val tokens = mutableMapOf<String, String>()

    val playlistUrl get() = "$url/playlist.m3u"
    val emptyPlaylistUrl get() = "$url/empty.m3u"
    val epgUrl get() = "$url/epg.xml"
    val xtreamUrl get() = "$url/get.php?username=demo&password=demo&type=m3u_plus"
    val stalkerPortalUrl get() = "$url/portal/c/"

    private fun streamUrl(id: String) = "$url/stream/$id.ts"

    override fun handle(request: Request): Response = when {
        request.path == "/playlist.m3u" -> Response(200, m3u(), "audio/x-mpegurl")
        request.path == "/empty.m3u" -> Response(200, "#EXTM3U\n", "audio/x-mpegurl")
        request.path == "/epg.xml" -> Response(200, xmltv(System.currentTimeMillis()), "application/xml")
        request.path == "/player_api.php" -> xtream(request)
        request.path == "/portal/server/load.php" -> stalker(request)
        // Every channel gets the same short text body labelled video/mp2t, not a playable MPEG-TS
        // stream as a real provider sends.
        request.path.startsWith("/stream/") -> Response(200, "placeholder-ts", "video/mp2t")
        // Any numeric id, listed or not, gets the same generated tone, and its path is recorded in
        // servedFiles.
        Regex("/(movie|series)/demo/demo/\\d+\\.wav").matches(request.path) ->
            Response(200, "", "audio/wav", bytes = StandIns.addon.wav(StandIns.addon.mediaSeconds)).also { servedFiles += request.path }
        else -> notFound()
    }

    private fun m3u() = buildString {
        append("#EXTM3U\n")
        channels.forEach {
            append("#EXTINF:-1 tvg-id=\"${it.id}\" tvg-chno=\"${it.number}\" tvg-country=\"${it.country}\" group-title=\"${it.group}\",${it.name}\n")
            append(streamUrl(it.id)).append('\n')
        }
    }

    private fun xmltv(now: Long): String {
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val slot = 30 * 60_000L
        val first = now - now % slot - 4 * slot
        return buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
            channels.forEach { append("<channel id=\"${it.id}\"><display-name>${it.name}</display-name></channel>\n") }
            channels.forEach { ch ->
                for (i in 0 until 12) {
                    val start = first + i * slot
                    append("<programme channel=\"${ch.id}\" start=\"${fmt.format(Date(start))}\" stop=\"${fmt.format(Date(start + slot))}\">")
                    append("<title>${ch.name} show ${i + 1}</title><desc>Episode ${i + 1} on ${ch.name}</desc></programme>\n")
                }
            }
            append("</tv>\n")
        }
    }

    private fun xtream(request: Request): Response {
        if (request.query["username"] != "demo" || request.query["password"] != "demo") {
            return json("""{"user_info":{"auth":0}}""", 401)
        }
        // Any other action, or none, gets only an auth flag, without the server_info and account
        // fields a real Xtream panel returns.
        return when (request.query["action"]) {
            "get_live_categories" -> json(groups.mapIndexed { i, g -> """{"category_id":"${i + 1}","category_name":"$g"}""" }.joinToString(",", "[", "]"))
            "get_live_streams" -> json(channels.joinToString(",", "[", "]") {
                """{"num":${it.number},"name":"${it.name}","stream_id":${it.number},"stream_icon":"","epg_channel_id":"${it.id}","category_id":"${groups.indexOf(it.group) + 1}"}"""
            })
            "get_vod_streams" -> json(movies.joinToString(",", "[", "]") {
                """{"stream_id":${it.id},"name":"${it.name}","year":"${it.year}","tmdb":"${it.tmdb}","container_extension":"wav","category_id":"1"}"""
            })
            "get_series" -> json(series.joinToString(",", "[", "]") {
                """{"series_id":${it.id},"name":"${it.name}","year":"${it.year}","tmdb":"${it.tmdb}","category_id":"1"}"""
            })
            "get_series_info" -> series.firstOrNull { it.id.toString() == request.query["series_id"] }?.let { s ->
                json(s.episodesPerSeason.entries.joinToString(",", """{"info":{"name":"${s.name}"},"episodes":{""", "}}") { (season, count) ->
                    (1..count).joinToString(",", "\"$season\":[", "]") { e ->
                        """{"id":"${s.id * 100 + season * 10 + e}","episode_num":$e,"season":$season,"title":"${s.name} S${season}E$e","container_extension":"wav"}"""
                    }
                })
            } ?: json("[]")
            else -> json("""{"user_info":{"auth":1}}""")
        }
    }

    private fun stalker(request: Request): Response {
        val mac = Regex("mac=([^;]+)").find(request.headers["cookie"].orEmpty())?.groupValues?.get(1)
            ?: return json("""{"js":null}""", 403)
        if (request.query["type"] == "stb" && request.query["action"] == "handshake") {
            val token = "tok-" + mac.hashCode().toUInt().toString(16)
            tokens[token] = mac
            return json("""{"js":{"token":"$token"}}""")
        }
        val token = request.headers["authorization"].orEmpty().removePrefix("Bearer ")
        if (tokens[token] != mac) return json("""{"js":null}""", 401)
        return when (request.query["action"]) {
            "get_genres" -> json(groups.mapIndexed { i, g -> """{"id":"${i + 1}","title":"$g"}""" }.joinToString(",", """{"js":[""", "]}"))
            "get_all_channels" -> json(channels.joinToString(",", """{"js":{"total_items":${channels.size},"data":[""", "]}}") {
                """{"id":"${it.number}","name":"${it.name}","number":"${it.number}","cmd":"ffmpeg ${streamUrl(it.id)}","tv_genre_id":"${groups.indexOf(it.group) + 1}","xmltv_id":"${it.id}","logo":""}"""
            })
            else -> notFound()
        }
    }
}
