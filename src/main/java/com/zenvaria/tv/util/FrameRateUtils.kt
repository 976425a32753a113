package com.zenvaria.tv.util

import android.media.MediaExtractor
import android.media.MediaFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/** Reads the frame rate of a stream's video track. */
object FrameRateUtils {
    private val frameRateCache = ConcurrentHashMap<String, Float>()

    /**
     * Returns the video frame rate of [url], probing it once per URL. A failed probe or a stream
     * without a frame rate returns null and is not cached, so a later call tries again.
     */
    suspend fun detectFrameRateCached(url: String, headers: Map<String, String>): Float? {
        frameRateCache[url]?.let { return it }
        val frameRate = withContext(Dispatchers.IO) { detectFrameRate(url, headers) } ?: return null
        frameRateCache[url] = frameRate
        return frameRate
    }

    private fun detectFrameRate(url: String, headers: Map<String, String>): Float? {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(url, headers)
            (0 until extractor.trackCount)
                .map { extractor.getTrackFormat(it) }
                .firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
                ?.let { frameRateOf(it) }
        } catch (e: Exception) {
            AppLogger.breadcrumb("Playback", "frame_rate_probe_failed error=${e.javaClass.simpleName}", "debug")
            null
        } finally {
            extractor.release()
        }
    }

    // Containers store the rate either as an Integer or as a Float.
    private fun frameRateOf(format: MediaFormat): Float? {
        if (!format.containsKey(MediaFormat.KEY_FRAME_RATE)) return null
        val rate = try {
            format.getFloat(MediaFormat.KEY_FRAME_RATE)
        } catch (e: ClassCastException) {
            format.getInteger(MediaFormat.KEY_FRAME_RATE).toFloat()
        }
        return rate.takeIf { it > 0f }
    }
}
