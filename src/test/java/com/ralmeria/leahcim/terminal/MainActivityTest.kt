/*
 * The lock from the start: the stand-in device authenticates and the host list shows; after
 * more than 60 s away the next start relocks and prompts (60 s keeps it open); with nothing
 * enrolled the Unlock button prompts nothing and the lock stays.
 */
package com.ralmeria.leahcim.terminal

import androidx.biometric.BiometricManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
// Instrumented so that MainActivity's clock is Robolectric's, which the test moves on.
@Config(instrumentedPackages = ["com.ralmeria.leahcim.terminal"])
class MainActivityTest {
    @Test
    fun opensBehindTheLockAndRelocksAfterAMinuteAway() {
        device(allFilesAccess = true)
        BiometricManager.device = BiometricManager.Device.AUTHENTICATES
        BiometricManager.prompts = 0
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(activity.settle(2000) { activity.shows("Hosts") })
        assertEquals(1, BiometricManager.prompts)

        fun awayFor(seconds: Long) {
            controller.pause().stop()
            ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
            controller.start().resume()
            activity.settle(200)
        }
        awayFor(60)
        assertEquals(1, BiometricManager.prompts)
        assertTrue(activity.shows("Hosts"))

        BiometricManager.device = BiometricManager.Device.CANCELLED
        awayFor(61)
        assertEquals(2, BiometricManager.prompts)
        assertTrue(activity.shows("Your saved SSH logins are locked"))

        BiometricManager.device = BiometricManager.Device.NOTHING_ENROLLED
        activity.click("Unlock")
        assertEquals(2, BiometricManager.prompts)
        assertTrue(activity.shows("Your saved SSH logins are locked"))
    }
}
