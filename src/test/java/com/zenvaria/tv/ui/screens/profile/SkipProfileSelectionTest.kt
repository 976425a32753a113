/*
 * Checks a cold start with a stored session, one stored profile set as active, and the skip
 * setting turned on. MainActivity must go straight to home without showing login or the profile
 * prompt. The init block seeds both stores at construction, before the rule launches the activity.
 */
package com.zenvaria.tv.ui.screens.profile

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.datastore.preferences.core.stringPreferencesKey
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.data.repository.AuthRepository
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.util.SKIP_PROFILE_SELECTION_KEY
import org.junit.Rule
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkipProfileSelectionTest {
    init {
        StandIns.start()
        // The state a restart finds: a session, an active profile and the skip setting on.
        TestStores.reset(
            auth = {
                it[AuthRepository.PrefsKeys.ACCESS_TOKEN] = "stale"
                it[AuthRepository.PrefsKeys.REFRESH_TOKEN] = "stale"
                it[AuthRepository.PrefsKeys.USER_ID] = "u1"
            },
            settings = {
                it[stringPreferencesKey("profiles_json")] = """[{"id":"p1","name":"Anna","color":0,"avatarId":2}]"""
                it[stringPreferencesKey("active_profile_id")] = "p1"
                it[SKIP_PROFILE_SELECTION_KEY] = true
            },
        )
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** What the test saved in the stores goes with it. */
    @After
    fun clearStores() = TestStores.offMain { TestStores.reset() }

    @Test
    fun restartWithSkipSettingRestoresProfileAndStartsOnHome() {
        // The route alone isn't enough: the condition also requires the profile manager to report
        // p1, no login submit button, no "Who's watching?" text in the unmerged tree, and the
        // activity's skipProfileSelection flag set.
        TestStores.awaitRoute(rule, "home") {
            rule.activity.profileManager.getProfileIdSync() == "p1" &&
                rule.onAllNodes(hasTestTag("login_submit")).fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodes(hasText("Who's watching?"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() &&
                rule.activity.skipProfileSelection
        }
    }
}
