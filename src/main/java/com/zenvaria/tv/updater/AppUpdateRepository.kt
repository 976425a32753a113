/*
 * Fetches the release feed over OkHttp on the IO dispatcher, parses it with Gson into an
 * AppUpdate, and reads the installed versionName. Both lookups fail soft: the feed call wraps
 * every error in a failed Result, and the version lookup falls back to "0". The tag and the
 * version name are the two strings that VersionUtils.isRemoteNewer compares.
 */
package com.zenvaria.tv.updater

import android.content.Context
import com.google.gson.JsonParser
import com.zenvaria.tv.util.Constants
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** The latest release from the update feed ([Constants.UPDATE_FEED_URL]) and the installed version. */
@Singleton
class AppUpdateRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttpClient: OkHttpClient,
) {
    /** The feed's tag_name and its first .apk asset. */
    suspend fun getLatestUpdate(): Result<AppUpdate> = withContext(Dispatchers.IO) {
        runCatching {
            val feed = Constants.UPDATE_FEED_URL
            // With the empty default URL, the call fails here with this message inside the Result,
            // before any request is made.
            require(feed.isNotBlank()) { "No update feed is set" }
            okHttpClient.newCall(Request.Builder().url(feed).get().build()).execute().use { response ->
                check(response.isSuccessful) { "Update check failed (${response.code})" }
                // A missing body parses as an empty string. Input that is not a JSON object throws
                // at asJsonObject, and runCatching catches that.
                val json = JsonParser.parseString(response.body?.string().orEmpty()).asJsonObject
                val tag = json.get("tag_name").asString
                // Assets are scanned in feed order, and the first name ending in ".apk"
                // (case-sensitive) wins. A missing assets array or no match gives an error that
                // names the tag.
                val asset = json.getAsJsonArray("assets")
                    ?.map { it.asJsonObject }
                    ?.firstOrNull { it.get("name")?.asString.orEmpty().endsWith(".apk") }
                    ?: error("The release $tag has no APK")
                AppUpdate(tag = tag, assetUrl = asset.get("browser_download_url").asString)
            }
        }
    }

    /**
     * A null versionName and a thrown lookup both yield "0", so any release tag with a non-zero
     * part compares as newer.
     */
    fun getInstalledVersionName(): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "0"
}
