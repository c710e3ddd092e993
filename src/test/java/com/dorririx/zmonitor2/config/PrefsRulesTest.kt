/*
 * Checks the first-run seeding and migration rules on a cleared preference store: each rule must
 * act only once, decided by what the store already holds, and size reads must fall back to the
 * default when the stored text cannot be read as a number.
 */
package com.dorririx.zmonitor2.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import com.dorririx.zmonitor2.AppTest

class PrefsRulesTest : AppTest() {

    /** ZMonitor has seeded and migrated at start: each rule is tried on a fresh install. */
    @Before
    fun freshInstall() {
        prefs.edit().clear().commit()
    }

    @Test
    fun freshInstallIsSeededWithDemoModeOnce() {
        seedFirstRunDefaults(prefs)
        assertEquals("1", prefs[Prefs.connectionMode])
        prefs.set(Prefs.connectionMode, "2")
        // A second seed, after the mode has been changed to "2", must not overwrite it.
        seedFirstRunDefaults(prefs)
        assertEquals("2", prefs[Prefs.connectionMode])
    }

    @Test
    fun existingInstallKeepsItsMode() {
        // Any stored hostname marks the install as an existing one, so seeding leaves the mode at
        // its catalogue default.
        prefs.set(Prefs.hostname, "pos")
        seedFirstRunDefaults(prefs)
        assertEquals(Prefs.connectionMode.default, prefs[Prefs.connectionMode])
    }

    @Test
    fun clientColourSentinelIsSnappedToNoOverrideOnlyOnce() {
        val colour = Prefs.clientScreenColors.first()
        prefs.set(colour, -1)
        migrateClientColorSentinel(prefs)
        assertEquals(0, prefs[colour])
        // The same -1 set again after the first run must survive, so the migration has to remember
        // that it already ran.
        prefs.set(colour, -1)
        migrateClientColorSentinel(prefs)
        assertEquals(-1, prefs[colour])
    }

    @Test
    fun sizeFallsBackOnGarbageAndOnlyMinusOneHides() {
        val size = Prefs.allSize.first()
        // putString goes around the typed setter so that non-numeric text lands under a size key.
        prefs.edit().putString(size.key, "abc").commit()
        assertEquals(size.default, prefs[size])
        prefs.set(size, 0)
        assert(prefs.isVisible(size))
        prefs.set(size, -1)
        assertFalse(prefs.isVisible(size))
    }
}
