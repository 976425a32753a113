package com.zenvaria.tv

import kotlinx.coroutines.cancel
import androidx.lifecycle.viewModelScope
import com.zenvaria.tv.util.settingsDataStore
import androidx.datastore.preferences.core.edit
import com.zenvaria.tv.ui.screens.settings.saveFrigateUrlEdit
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.zenvaria.tv.data.model.Addon
import com.zenvaria.tv.data.model.AddonManifest
import com.zenvaria.tv.data.repository.CatalogRepository
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.standin.StandIns
import java.net.URL
import kotlinx.coroutines.runBlocking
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
        // -Dzenvaria.start.addon=standin (or an addon's URL) installs that addon's catalogs before the start.
        System.getProperty("zenvaria.start.addon")?.let { installAddonCatalogs(if (it == "standin") StandIns.addon.url else it) }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // -Dzenvaria.start.services=true: the Frigate and Episeerr stand-ins' URLs are saved through the
        // app's settings code, and the sync server (the notification source) is set, before any route.
        if (System.getProperty("zenvaria.start.services") == "true") {
            val context = rule.activity.applicationContext
            val profiles = com.zenvaria.tv.data.repository.ProfileRepository(context)
            val settings = com.zenvaria.tv.ui.screens.settings.settingsViewModel()
            kotlinx.coroutines.runBlocking {
                context.settingsDataStore.edit {
                    settings.saveFrigateUrlEdit(it, com.zenvaria.tv.standin.StandIns.frigate.url)
                    it[com.zenvaria.tv.data.repository.EPISEERR_URL_KEY] = com.zenvaria.tv.standin.StandIns.episeerr.url
                    it[com.zenvaria.tv.data.repository.SYNC_SERVER_URL_KEY] = com.zenvaria.tv.standin.StandIns.syncServer.url
                }
            }
            settings.viewModelScope.cancel()
        }
        // -Dzenvaria.start.route=home (or another route name the app's root accepts) opens that screen.
        System.getProperty("zenvaria.start.route")?.let { rule.activity.routeRequests.value = it }
        // -Dzenvaria.start.route=live_tv: the IPTV stand-in's playlist and guide are saved as the
        // user would, then the app is asked for its Live TV route.
        if (System.getProperty("zenvaria.start.route") == "live_tv") {
            val iptv = com.zenvaria.tv.standin.StandIns.iptv
            kotlinx.coroutines.runBlocking { rule.activity.iptvRepository.saveConfig(iptv.playlistUrl, iptv.epgUrl) }
            rule.activity.routeRequests.value = "live_tv"
            rule.waitUntil(20_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Guide", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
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
            // scroll:TEXT scrolls the first scrollable list that holds TEXT until it shows.
            "scroll" -> {
                rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.firstOrNull { i ->
                    runCatching { rule.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(arg, substring = true)) }.isSuccess
                }
                pass(300)
            }
            // notify:TITLE=MESSAGE adds a notification to the sync server stand-in (the notification source).
            "notify" -> { com.zenvaria.tv.standin.StandIns.syncServer.notify(arg.substringBefore('='), arg.substringAfter('=')); pass(500) }
            // type:LABEL=VALUE: the field whose label holds LABEL, else the focused field (a dialog's label stands above it);
            // {addon} in VALUE is the addon stand-in's URL.
            "type" -> {
                val labelled = rule.onAllNodes(hasSetTextAction() and hasText(arg.substringBefore('='), substring = true))
                val field = if (labelled.fetchSemanticsNodes().isNotEmpty()) labelled.onFirst()
                    else rule.onAllNodes(hasSetTextAction() and isFocused()).onFirst()
                field.performTextClearance()
                field.performTextInput(arg.substringAfter('=').replace("{addon}", StandIns.addon.url))
                pass(200)
            }
            "key" -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + arg.uppercase().removePrefix("KEYCODE_"))
                dispatch(KeyEvent(KeyEvent.ACTION_DOWN, code), KeyEvent(KeyEvent.ACTION_UP, code))
                pass(300)
            }
            // longpress:KEY holds a key: a second ACTION_DOWN with repeat count 1 and FLAG_LONG_PRESS before the UP.
            "longpress" -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + arg.uppercase().removePrefix("KEYCODE_"))
                val now = android.os.SystemClock.uptimeMillis()
                dispatch(
                    KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0),
                    KeyEvent(now, now + 500, KeyEvent.ACTION_DOWN, code, 1, 0, -1, 0, KeyEvent.FLAG_LONG_PRESS),
                    KeyEvent(now, now + 600, KeyEvent.ACTION_UP, code, 0),
                )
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
            else -> println("  unknown action (click, type, key, longpress, scroll, wait, waitText, approve, restart, print, screenshot)")
        }
    }

    /** Sends key events to the window on top: a dialog is a window of its own, above the activity's. */
    private fun dispatch(vararg events: KeyEvent) {
        val dialogs = rule.onAllNodes(isDialog())
        if (dialogs.fetchSemanticsNodes().isNotEmpty()) events.forEach { dialogs.onFirst().performKeyPress(androidx.compose.ui.input.key.KeyEvent(it)) }
        else rule.runOnUiThread { events.forEach { rule.activity.dispatchKeyEvent(it) } }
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

    private fun installAddonCatalogs(url: String) = runBlocking {
        val base = url.removeSuffix("/manifest.json").trimEnd('/')
        val json = URL("$base/manifest.json").readText()
        val manifest = Gson().fromJson(json, AddonManifest::class.java)
        val id = JsonParser.parseString(json).asJsonObject.get("id").asString
        val context = TestStores.context
        CatalogRepository(context, ProfileManager(context, ProfileRepository(context)))
            .syncAddonCatalogs(listOf(Addon(id = id, url = base, manifest = manifest)))
    }
}
