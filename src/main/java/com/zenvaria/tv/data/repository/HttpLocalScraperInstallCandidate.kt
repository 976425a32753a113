/*
 * Describes an addon that can be installed: display fields, its manifest and its transport URL.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.AddonManifest

data class HttpLocalScraperInstallCandidate(
    val name: String,
    val version: String,
    val description: String,
    val logo: String?,
    val manifest: AddonManifest,
    val transportUrl: String,
)
