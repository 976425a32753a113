package com.zenvaria.tv.standin

/**
 * Stands in for the app's update feed: GET /releases/latest gives {tag_name, assets} with one APK
 * asset, and GET /download/{name} serves that asset's bytes ([apkSize] of them, with their length).
 */
class UpdateFeedStandIn : StandInServer() {
    var latestTag = "v2.9.0"
    var apkSize = 200_000

    val feedUrl: String get() = "$url/releases/latest"

    private fun apkName() = "zenvaria-$latestTag.apk"

    override fun handle(request: Request): Response = when (request.path) {
        "/releases/latest" -> json(
            """{"tag_name":"$latestTag","assets":[{"name":"${apkName()}","size":$apkSize,"browser_download_url":"$url/download/${apkName()}"}]}""",
        )
        "/download/${apkName()}" -> Response(200, "", "application/vnd.android.package-archive",
            bytes = ByteArray(apkSize) { (it % 251).toByte() })
        else -> notFound()
    }
}
