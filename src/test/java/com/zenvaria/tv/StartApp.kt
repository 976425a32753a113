package com.zenvaria.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not part of the test run: Robolectric plays the host, launches the
 * app's own MainActivity on a 1920x1080 TV screen, waits for it to settle, prints the text on
 * screen and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // -Dzenvaria.start.route=live_tv: the IPTV stand-in's playlist and guide are saved as the
        // user would, then the app is asked for its Live TV route.
        if (System.getProperty("zenvaria.start.route") == "live_tv") {
            com.zenvaria.tv.standin.StandIns.start()
            val iptv = com.zenvaria.tv.standin.StandIns.iptv
            kotlinx.coroutines.runBlocking { rule.activity.iptvRepository.saveConfig(iptv.playlistUrl, iptv.epgUrl) }
            rule.activity.routeRequests.value = "live_tv"
            rule.waitUntil(20_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Guide", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
        rule.mainClock.advanceTimeBy(3_000)
        rule.waitForIdle()
        println("=== Text on screen ===")
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height}) ===")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
