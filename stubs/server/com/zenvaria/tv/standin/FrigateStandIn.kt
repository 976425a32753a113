package com.zenvaria.tv.standin

/**
 * Stands in for a Frigate NVR server: /api/config names its cameras (disabled ones flagged),
 * /api/<camera>/latest.jpg is a snapshot, and each enabled camera's live stream is go2rtc's MP4
 * stream (/api/go2rtc/api/stream.mp4?src=<camera>), here a tiny MP4 header.
 */
class FrigateStandIn : StandInServer() {
    /** Camera name to enabled. */
    val cameras = linkedMapOf("front_door" to true, "garden" to true, "garage" to false)

    @Synchronized
    override fun handle(request: Request): Response {
        val path = request.path
        return when {
            path == "/api/config" -> json(
                cameras.entries.joinToString(",", """{"cameras":{""", "}}") { (name, enabled) ->
                    """"$name":{"enabled":$enabled,"ffmpeg":{"inputs":[{"path":"rtsp://camera/$name"}]}}"""
                }
            )
            path == "/api/go2rtc/api/stream.mp4" -> {
                val name = request.query["src"].orEmpty()
                if (cameras[name] != true) return notFound()
                Response(200, "", "video/mp4", bytes = MP4_HEADER)
            }
            path.endsWith("/latest.jpg") && cameras.containsKey(path.removePrefix("/api/").removeSuffix("/latest.jpg")) ->
                Response(200, "", "image/png", bytes = PNG)
            else -> notFound()
        }
    }

    private companion object {
        /** The 24-byte "ftyp" box that opens an MP4 file (brand isom): the tiny media each stream serves. */
        val MP4_HEADER: ByteArray = byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isomiso2".toByteArray()
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="
        )
    }
}
