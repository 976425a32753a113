package com.zenvaria.tv.standin

/**
 * Stands in for the self-hosted sync server: keeps the settings document that is PUT under
 * {prefix}/settings (404 until one is), answers {prefix}/status, and keeps the watchlist that
 * /api/media/watchlist adds to and removes from. It is also the source of in-app notifications:
 * /api/notifications?since=N lists those [notify] added with an id above N.
 */
class SyncServerStandIn : StandInServer() {
    private val documents = mutableMapOf<String, String>()
    val watchlist = linkedMapOf<String, String>()
    private val notifications = mutableListOf<org.json.JSONObject>()

    @Synchronized
    fun notify(title: String, message: String) {
        notifications += org.json.JSONObject().put("id", notifications.size + 1L).put("title", title).put("message", message)
    }

    @Synchronized
    override fun handle(request: Request): Response = when {
        request.path == "/api/notifications" -> {
            val since = request.query["since"]?.toLongOrNull() ?: 0L
            json(org.json.JSONArray(notifications.filter { it.getLong("id") > since }).toString())
        }
        request.path.startsWith("/api/media/watchlist") -> when (request.method) {
            "POST" -> {
                val item = org.json.JSONObject(request.body)
                watchlist["${item.getString("mediaType")}/${item.get("id")}"] = request.body
                json(request.body, 201)
            }
            "DELETE" -> if (watchlist.remove(request.path.removePrefix("/api/media/watchlist/")) != null) json("{}") else notFound()
            else -> json(watchlist.values.joinToString(",", "[", "]"))
        }
        request.path.endsWith("/settings") -> when (request.method) {
            "PUT" -> { documents[request.path] = request.body; json("{}") }
            "GET" -> documents[request.path]?.let { json(it) } ?: notFound()
            else -> notFound()
        }
        request.path.endsWith("/status") -> json("""{"status":"ok","documents":${documents.size}}""")
        else -> notFound()
    }
}
