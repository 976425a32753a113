package com.zenvaria.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.zenvaria.tv.standin.StandIns
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not part of the test run: Robolectric plays the host, starts the
 * stand-ins, launches the app's own MainActivity on a 1920x1080 TV screen, waits for it to settle,
 * runs the user actions given in -Dzenvaria.start.actions (or the file named by
 * -Dzenvaria.start.actionsFile), then prints the text on screen and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartApp {
    init {
        StandIns.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // -Dzenvaria.start.route=home (or another route name the app's root accepts) opens that screen.
        System.getProperty("zenvaria.start.route")?.let { rule.activity.routeRequests.value = it }
        pass(3_000)
        actions().forEach { action ->
            println("> $action")
            try {
                run(action)
            } catch (e: Throwable) {
                println("  failed: $e")
            }
        }
        printScreen()
        screenshot("start-screen")
    }

    private fun actions(): List<String> {
        val text = System.getProperty("zenvaria.start.actionsFile")?.let { File(it).readText() }
            ?: System.getProperty("zenvaria.start.actions").orEmpty()
        return text.split('\n', ';').map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
    }

    private fun run(action: String) {
        val name = action.substringBefore(':').trim()
        val arg = action.substringAfter(':', "").trim()
        when (name) {
            "click" -> {
                val clickable = rule.onAllNodes(hasText(arg) and hasClickAction(), useUnmergedTree = false)
                if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable.onFirst().performClick()
                else rule.onAllNodes(hasText(arg, substring = true), useUnmergedTree = true).onFirst().performClick()
                pass(500)
            }
            "type" -> {
                val field = rule.onAllNodes(hasSetTextAction() and hasText(arg.substringBefore('='), substring = true)).onFirst()
                field.performTextClearance()
                field.performTextInput(arg.substringAfter('='))
                pass(200)
            }
            "key" -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + arg.uppercase().removePrefix("KEYCODE_"))
                rule.runOnUiThread {
                    rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                    rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                }
                pass(300)
            }
            "wait" -> pass(arg.toLongOrNull() ?: 1_000)
            "waitText" -> {
                val deadline = System.currentTimeMillis() + 15_000
                while (rule.onAllNodes(hasText(arg, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
                    check(System.currentTimeMillis() < deadline) { "\"$arg\" did not appear" }
                    pass(200)
                }
            }
            "restart" -> {
                rule.activityRule.scenario.recreate()
                pass(2_000)
            }
            // The user's part on another device: approve the last code the app showed.
            "approve" -> when (arg) {
                "cloud" -> StandIns.supabase.lastPairingCode()?.let { StandIns.supabase.approvePairing(it, StandIns.EMAIL) }
                "trakt" -> StandIns.trakt?.lastUserCode()?.let { StandIns.trakt?.approve(it) }
                "plex" -> StandIns.plex.lastPinCode()?.let { StandIns.plex.approvePin(it) }
                else -> println("  approve:cloud, approve:trakt or approve:plex")
            }
            "print" -> printScreen()
            "screenshot" -> screenshot(arg.ifBlank { "start-screen" })
            else -> println("  unknown action (click, type, key, wait, waitText, approve, restart, print, screenshot)")
        }
    }

    /** Lets [ms] pass on the app's clock and in real time (for the stand-ins' answers). */
    private fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 100)
            Thread.sleep(step)
            // Robolectric's own clock drives the app's coroutine delays; let them run as well.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS)
            rule.mainClock.advanceTimeBy(step)
            rule.waitForIdle()
            left -= step
        }
    }

    private fun printScreen() {
        println("=== Text on screen ===")
        // A dialog is a root of its own.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }.forEach { println(it) }
    }

    private fun screenshot(name: String) {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height}) ===")
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })) +
            node.children.flatMap { texts(it) }
}
