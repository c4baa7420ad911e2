/*
 * Checks that CredentialStore, with ConnectivityChecker switched off, starts without a session,
 * has one after saveCredentials and none after clearSession.
 */
package com.garlerex.connector.sdk.auth

import com.garlerex.connector.sdk.util.ConnectivityChecker
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The session in memory while the stored-credential work is switched off (no key store is touched then). */
@RunWith(RobolectricTestRunner::class)
class CredentialStoreTest {
    @After
    fun switchOn() {
        // The flag is a static shared by the whole process, so it is reset after each test.
        ConnectivityChecker.disabled = false
    }

    @Test
    fun aSessionSavedWhileSwitchedOffIsKeptAndClearedInMemory() {
        ConnectivityChecker.disabled = true
        val store = CredentialStore(RuntimeEnvironment.getApplication())
        assertFalse(store.hasSession())
        store.saveCredentials("token", "study-app", "study-secret")
        assertTrue(store.hasSession())
        store.clearSession()
        assertFalse(store.hasSession())
    }
}
