/*
 * Runs a blocking OkHttp GET on the IO dispatcher and streams the body into the destination file
 * in 16 KiB chunks, calling onProgress after every chunk. An HTTP error, an empty body or an I/O
 * exception all come back as a failed Result instead of being thrown.
 */
package com.zenvaria.tv.updater

import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Downloads an update's APK to a file, reporting bytes written and the total (null when unknown). */
@Singleton
class ApkDownloader @Inject constructor(
    private val okHttpClient: OkHttpClient,
) {
    suspend fun download(
        assetUrl: String,
        destinationFile: File,
        onProgress: (Long, Long?) -> Unit,
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            okHttpClient.newCall(Request.Builder().url(assetUrl).get().build()).execute().use { response ->
                check(response.isSuccessful) { "Download failed (${response.code})" }
                val body = response.body ?: error("Empty download")
                // A reported length of 0 or -1 (unknown) becomes a null total, which matches the
                // null progress of UpdateStatus.Downloading.
                val total = body.contentLength().takeIf { it > 0 }
                // Creates missing parent folders so that outputStream() does not fail on a fresh
                // cache path.
                destinationFile.parentFile?.mkdirs()
                var written = 0L
                body.byteStream().use { input ->
                    destinationFile.outputStream().use { output ->
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            written += read
                            // This runs on an IO thread, so a caller that touches UI state from it
                            // must use thread-safe state or switch threads.
                            onProgress(written, total)
                        }
                    }
                }
                destinationFile
            }
        }
    }
}
