package com.zenvaria.tv.server

import fi.iki.elonen.NanoHTTPD

/**
 * Adapter only: all request handling lives in WebAppServer.serveHttp.
 */
internal class NanoServer(port: Int, private val server: WebAppServer) : NanoHTTPD(port) {
    override fun serve(session: IHTTPSession): Response = server.serveHttp(session)

    // A gzip stream holds events back until its buffer fills, so the event stream goes out plain.
    override fun useGzipWhenAccepted(r: Response): Boolean = r.mimeType != "text/event-stream" && super.useGzipWhenAccepted(r)
}
