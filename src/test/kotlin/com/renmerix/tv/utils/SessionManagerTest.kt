/*
 * Checks SessionManager's stored login. An Xtream session counts only while its fields are
 * non-empty, as the blanked password shows. Saving a PIN session switches the method to PIN and
 * drops the Xtream username, and saving Xtream again drops the PIN. clear resets the method to
 * NONE and turns auto-start off as well.
 */
package com.renmerix.tv.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    @Test
    fun oneMethodIsKeptAtATimeEachNeedsItsFieldsAndClearDropsAll() {
        val session = SessionManager(RuntimeEnvironment.getApplication())
        assertFalse(session.hasSession())
        session.saveXtreamSession("server", "u", "p")
        assertTrue(session.hasSession())
        session.setPassword("")
        assertFalse(session.hasSession())

        session.savePinSession("1234567890")
        assertEquals(SessionManager.LoginMethod.PIN, session.getLoginMethod())
        assertTrue(session.hasSession())
        assertNull(session.getUsername())
        session.saveXtreamSession("server", "u", "p")
        assertNull(session.getPin())

        session.setAutoStart(true)
        session.clear()
        assertEquals(SessionManager.LoginMethod.NONE, session.getLoginMethod())
        assertFalse(session.hasSession() || session.getAutoStart())
    }
}
