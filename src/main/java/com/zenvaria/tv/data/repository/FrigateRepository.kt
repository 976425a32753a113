package com.zenvaria.tv.data.repository

import android.content.Context
import android.net.Uri
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** A camera of the Frigate server: its snapshot image and its live MP4 stream (through Frigate's go2rtc). */
data class FrigateCamera(val name: String, val displayName: String, val snapshotUrl: String, val streamUrl: String)

/** Reads the cameras of the Frigate server whose URL the user set (FRIGATE_URL_KEY). */
@Singleton
class FrigateRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttpClient: OkHttpClient,
) {
    /** The Frigate URL without a trailing slash, or null when none is set. */
    suspend fun frigateUrl(): String? =
        context.settingsDataStore.data.first()[FRIGATE_URL_KEY]?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() }

    /** The enabled cameras named in the server's config, by name; empty without a URL. */
    suspend fun getCameras(): List<FrigateCamera> = withContext(Dispatchers.IO) {
        val base = frigateUrl() ?: return@withContext emptyList()
        val body = okHttpClient.newCall(Request.Builder().url("$base/api/config").build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Frigate answered ${response.code}")
            response.body?.string().orEmpty()
        }
        val cameras = JSONObject(body).optJSONObject("cameras") ?: JSONObject()
        cameras.keys().asSequence()
            .filter { cameras.optJSONObject(it)?.optBoolean("enabled", true) != false }
            .sorted()
            .map { name ->
                FrigateCamera(
                    name = name,
                    displayName = name.split('_').joinToString(" ") { part -> part.replaceFirstChar { it.uppercase() } },
                    snapshotUrl = "$base/api/${Uri.encode(name)}/latest.jpg?h=270",
                    streamUrl = "$base/api/go2rtc/api/stream.mp4?src=${Uri.encode(name)}",
                )
            }
            .toList()
    }
}
