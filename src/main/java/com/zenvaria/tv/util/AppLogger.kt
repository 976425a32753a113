package com.zenvaria.tv.util

import android.util.Log

/**
 * App-wide diagnostics. Everything goes to logcat; there is no remote crash reporter.
 */
object AppLogger {
    private const val TAG = "Zenvaria"

    /**
     * Logs a handled exception with its diagnostic context (e.g. "error_area" to "IPTV").
     * The context pairs are written sorted by key so that log lines are stable.
     */
    fun recordException(exception: Throwable, context: Map<String, String>) {
        val details = context.entries
            .sortedBy { it.key }
            .joinToString(" ") { "${it.key}=${it.value}" }
        Log.e(TAG, "exception ${exception.javaClass.simpleName}: ${exception.message.orEmpty()} $details".trimEnd(), exception)
    }

    /**
     * Logs one breadcrumb line. [level] is "error", "warning", "info" or "debug";
     * any other value is logged at info level.
     */
    fun breadcrumb(category: String, message: String, level: String) {
        val line = "[$category] $message"
        when (level.lowercase()) {
            "error" -> Log.e(TAG, line)
            "warning", "warn" -> Log.w(TAG, line)
            "debug" -> Log.d(TAG, line)
            else -> Log.i(TAG, line)
        }
    }
}
