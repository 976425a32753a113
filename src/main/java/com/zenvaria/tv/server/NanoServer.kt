package com.zenvaria.tv.server

import fi.iki.elonen.NanoHTTPD

/**
 * Adapter only: all request handling lives in WebAppServer.serveHttp.
 */
private class NanoServer(port: Int, private val server: WebAppServer) : NanoHTTPD(port) {
    override fun serve(session: IHTTPSession): Response = server.serveHttp(session)
}
