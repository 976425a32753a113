/*
 * Turns each emitted player state into JSON text and passes it to the server's SSE broadcast.
 */
package com.zenvaria.tv.server

import kotlinx.coroutines.flow.FlowCollector

internal class StateSseCollector(private val server: WebAppServer) : FlowCollector<PlayerStateHolder.State> {
    override suspend fun emit(value: PlayerStateHolder.State) {
        val json = server.stateToJson(value).toString()
        server.broadcastSse(json)
    }
}
