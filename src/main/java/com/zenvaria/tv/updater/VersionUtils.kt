package com.zenvaria.tv.updater

object VersionUtils {
    /** Numeric parts of a tag or version name: "v2.10.1-beta" gives [2, 10, 1]. */
    fun parts(version: String): List<Int> =
        version.trim().removePrefix("v").removePrefix("V").substringBefore('-').substringBefore('+')
            .split('.').map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

    /** True when the remote tag is a later version than the installed one; missing parts count as 0. */
    fun isRemoteNewer(remoteTag: String, localVersion: String): Boolean {
        val remote = parts(remoteTag)
        val local = parts(localVersion)
        for (i in 0 until maxOf(remote.size, local.size)) {
            val r = remote.getOrElse(i) { 0 }
            val l = local.getOrElse(i) { 0 }
            if (r != l) return r > l
        }
        return false
    }
}
