package com.zenvaria.tv.data.repository

import android.content.Context
import android.net.Uri
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/** Profile pictures imported from an image the user picks, kept under the app's files. */
@Singleton
class ProfileAvatarImageManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    class ImportedAvatar(val version: Long, val storagePath: String)

    /** Copies the image at [uri] (a content/file URI or a path) to the profile's avatar file. */
    fun importAvatar(profileId: String, uri: String): ImportedAvatar {
        val target = avatarFile(profileId)
        target.parentFile?.mkdirs()
        val parsed = Uri.parse(uri)
        val input = if (parsed.scheme.isNullOrBlank() || parsed.scheme == "file") {
            File(parsed.path ?: uri).inputStream()
        } else {
            context.contentResolver.openInputStream(parsed) ?: error("Cannot open $uri")
        }
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
        return ImportedAvatar(System.currentTimeMillis(), target.relativeTo(context.filesDir).path)
    }

    fun clearLocalAvatar(profileId: String) {
        avatarFile(profileId).delete()
    }

    private fun avatarFile(profileId: String) = File(context.filesDir, "avatars/$profileId.img")
}
