/*
 * Bridges an asynchronous OkHttp callback to a suspended coroutine. The coroutine is resumed with
 * the response body parsed by Gson into the given type, or with null on a network failure, a
 * non-2xx status, a blank body or a parse error.
 */
package com.zenvaria.tv.data.repository

import kotlin.coroutines.resume

internal class JsonResponseCallback(
    private val continuation: kotlinx.coroutines.CancellableContinuation<Any?>,
    private val repository: IptvRepository,
    private val type: java.lang.reflect.Type,
) : okhttp3.Callback {
    override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
        if (continuation.isActive) continuation.resume(null)
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        // A continuation that is no longer active must not be resumed, so the response is only
        // closed.
        if (!continuation.isActive) {
            response.close()
            return
        }
        response.use {
            if (!it.isSuccessful) {
                continuation.resume(null)
                return
            }
            val body = it.body?.string()
            if (body.isNullOrBlank()) {
                continuation.resume(null)
                return
            }
            val parsed = runCatching {
                repository.gson.fromJson<Any>(body, type)
            }.getOrNull()
            continuation.resume(parsed)
        }
    }
}
