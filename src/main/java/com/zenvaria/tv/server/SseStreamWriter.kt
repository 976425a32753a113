/*
 * Serves one server-sent-events client: writes the current player state as a first event, then
 * sends a ping comment every 25 seconds.
 */
package com.zenvaria.tv.server

import kotlinx.coroutines.delay
import java.io.IOException
import java.io.PipedOutputStream

internal suspend fun writeSseStream(
    out: PipedOutputStream,
    server: WebAppServer,
) {
    try {
        val json = server.stateToJson(server.playerStateHolder.state.value)
        out.write(("data: $json\n\n").toByteArray(Charsets.UTF_8))
        out.flush()
        while (true) {
            delay(25000)
            out.write(": ping\n\n".toByteArray(Charsets.UTF_8))
            out.flush()
        }
    } catch (e: IOException) {
        // client disconnected
    } finally {
        // Runs on disconnect and on cancellation, so broadcasts stop targeting this pipe.
        server.sseClients.remove(out)
        runCatching { out.close() }
    }
}
