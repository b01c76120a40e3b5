/*
 * The README's start command: MainActivity under Robolectric as Android runs it (create, start,
 * resume) on a device that has granted all-files access, with the stand-in device lock answering.
 * It saves a PNG of the screen and prints its path.
 */
package com.ralmeria.leahcim.terminal

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        device(allFilesAccess = true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.settle(2000)
        println("Screen saved to " + activity.savePng("screen"))
    }
}
