/*
 * Saved hosts from the start: add two hosts, edit one in place, delete the other, and the
 * stored list keeps secrets only in sealed form that opens again after a restart.
 */
package com.ralmeria.leahcim.terminal

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostsTest {
    @Test
    fun addsEditsAndDeletesHostsWithSealedSecrets() {
        device(allFilesAccess = false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the host list is on screen before pressing Add.
        activity.settle(500) { activity.shows("Hosts") }
        for (name in listOf("alpha", "beta")) {
            activity.click("Add")
            activity.input("Name", name)
            activity.input("Address", "$name.test")
            activity.input("Port", "2222")
            activity.input("User", "me")
            activity.input("Password", "pw-$name")
            activity.click("Save")
        }
        assertTrue(activity.shows("me@alpha.test:2222") && activity.shows("me@beta.test:2222"))
        // The stored list before editing, kept to compare ids and sealed passwords afterwards.
        val before = Sessions.store.load()

        activity.click("Edit", 0)
        activity.input("Name", "gamma")
        // A non-numeric port is saved as 22, as the assertion below shows, rather than rejected.
        activity.input("Port", "x")
        activity.click("Save")
        val after = Sessions.store.load()
        // Editing keeps every id and the order, and leaves the sealed password unchanged when its
        // field is not typed into.
        assertEquals(before.map { it.id }, after.map { it.id })
        assertEquals("gamma", after[0].name)
        assertEquals(22, after[0].port)
        assertEquals(before[0].passwordSealed, after[0].passwordSealed)

        // Index 1 picks the second Delete button, which belongs to the beta row.
        activity.click("Delete", 1)
        assertFalse(activity.shows("beta"))
        assertEquals(listOf("gamma"), Sessions.store.load().map { it.name })

        // The raw preference text must not hold the plain password.
        val stored = activity.getSharedPreferences("hosts", Context.MODE_PRIVATE).getString("list", "")!!
        assertFalse(stored.contains("pw-alpha"))
        // Vault.init runs again as it would at a restart, and the sealed password still opens to
        // its plain text.
        Vault.init(activity)
        assertEquals("pw-alpha", Vault.open(Sessions.store.load()[0].passwordSealed))
    }
}
