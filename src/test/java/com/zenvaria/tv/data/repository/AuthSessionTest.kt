/*
 * Checks under Robolectric that a signed-in session survives in the auth DataStore. One
 * AuthRepository signs in, a second one built on the same context restores the state through
 * checkAuthState, and signOut must leave the store empty. JUnit makes a new instance for each
 * test, so the init block resets the stores before every test, and the @After hook resets them
 * again.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.TestStores
import com.zenvaria.tv.standin.StandIns
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthSessionTest {
    init {
        StandIns.start()
        TestStores.reset()
    }

    /** What the test saved in the stores goes with it. */
    @After
    fun clearStores() = TestStores.offMain { TestStores.reset() }

    @Test
    fun storedSessionIsRestoredInAFreshAppAndSignOutClearsTheStore() = runBlocking {
        val context = TestStores.context
        AuthRepository(context).signIn(StandIns.EMAIL, StandIns.PASSWORD).getOrThrow()

        // A fresh repository (the app started again) hands the stored tokens to its client.
        val restarted = AuthRepository(context)
        restarted.checkAuthState()
        // The cast is part of the check: any state other than Authenticated throws here.
        val state = restarted.authState.value as AuthState.Authenticated
        assertEquals(StandIns.EMAIL, state.email)
        assertNotNull(restarted.accessToken())

        restarted.signOut()
        assertEquals(AuthState.Unauthenticated, restarted.authState.value)
        // The whole store is read, not just the token keys, so any preference left behind after
        // signOut fails the test.
        assertTrue(context.dataStore.data.first().asMap().isEmpty())
    }
}
