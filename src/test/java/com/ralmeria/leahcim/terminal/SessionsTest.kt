/*
 * SSH sessions from the start, against SSH servers on loopback: trust on first use, the
 * banner, startup command and typed commands, close and the keeper service, key logins,
 * auto-connect, a wrong password's retry countdown, a refused shell, a question withdrawn by
 * Close, and a changed key refused until forgotten.
 */
package com.ralmeria.leahcim.terminal

import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair
import java.io.ByteArrayOutputStream
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun passwordSessionRunsCommandsAndCloses() = TestSshServer().use { server ->
        val (activity, session) = server.connect(startup = "echo started-$((1+1))")
        assertTrue(activity.settle(10000) { session.text().contains("started-2") })
        // The server's banner comes first in the output, before the startup command's output.
        assertTrue(session.text().startsWith("Welcome"))
        // Opening a session starts KeeperService.
        assertEquals(KeeperService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        session.send("echo typed-$((2+3))\n")
        assertTrue(activity.settle(5000) { session.text().contains("typed-5") })

        // Close removes the session from Sessions.open, marks it not alive and stops
        // KeeperService.
        activity.click("Close")
        assertTrue(Sessions.open.isEmpty())
        assertFalse(session.alive.value)
        assertEquals(KeeperService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun keyHostsLogInAndAutoConnectHostsOpenAtStart() {
        val pair = KeyPair.genKeyPair(JSch(), KeyPair.ECDSA, 256)
        val public = ByteArrayOutputStream().also { pair.writePublicKey(it, "k") }.toString()
        // The public half is written as an authorized_keys line and parsed back into a PublicKey
        // for the server to accept.
        val key = AuthorizedKeyEntry.parseAuthorizedKeyEntry(public).resolvePublicKey(null, PublicKeyEntryResolver.IGNORING)
        TestSshServer(key = key).use { server ->
            Vault.init(app)
            // The server's key is trusted beforehand, so the auto-connected sessions meet no trust
            // question.
            server.trustIn(app)
            fun keyHost(passphrase: String) = Host(
                address = "localhost", port = server.port, user = "me", useKey = true, autoConnect = true,
                keySealed = Vault.seal(ByteArrayOutputStream().also { pair.writePrivateKey(it, passphrase.toByteArray().takeIf { passphrase.isNotEmpty() }) }.toString()),
                passphraseSealed = Vault.seal(passphrase),
            )
            // Both hosts are autoConnect, so two sessions open at start, one with an unencrypted
            // key and one with an encrypted key, and both must connect.
            val activity = startWith(keyHost(""), keyHost("secret"))
            assertEquals(2, Sessions.open.size)
            assertTrue(activity.settle(10000) { Sessions.open.all { it.connected.value } })
        }
    }

    @Test
    fun wrongPasswordFailsAndCountsDownToTheRetry() = TestSshServer().use { server ->
        val (activity, session) = server.connect(password = "wrong")
        // After the failed login, the status counts down to a retry instead of the session
        // closing.
        assertTrue(activity.settle(10000) { "retrying in" in session.status.value })
        assertTrue(activity.shows("Connection failed: "))
    }

    @Test
    fun aRefusedShellLeavesNoSessionOpen() = TestSshServer().use { server ->
        server.server.channelFactories = emptyList()
        val activity = server.connect().first
        assertTrue(activity.settle(5000) { server.server.activeSessions.isEmpty() })
    }

    @Test
    fun unknownKeysAskAndChangedKeysAreRefusedUntilForgotten() {
        val activity = TestSshServer().use { server ->
            val activity = startWith(hostAt(server.port).copy(autoReconnect = false))
            activity.click("Connect")
            assertTrue(activity.settle(5000) { activity.shows("Trust this server?") })
            // Closing the session withdraws its question.
            activity.click("Close")
            assertFalse(activity.shows("Trust this server?"))
            activity.click("Connect")
            assertTrue(activity.settle(5000) { activity.shows("Trust this server?") })
            // Reject ends the connect attempt: the session closes and the failure is shown.
            activity.click("Reject")
            assertTrue(activity.settle(5000) { Sessions.open.isEmpty() })
            assertTrue(activity.shows("Connection failed: "))
            // Back to the host list for a fresh Connect; this time Trust lets the session connect,
            // which saves the key for the check below.
            activity.click("Hosts")
            activity.click("Connect")
            activity.settle(5000) { activity.shows("Trust this server?") }
            activity.click("Trust")
            assertTrue(activity.settle(10000) { Sessions.open.single().connected.value })
            activity.click("Close")
            activity
        }
        // A new TestSshServer on the saved port presents a different host key, so it no longer
        // matches the saved one.
        val port = HostStore(app).load().single().port
        TestSshServer(port = port).use {
            activity.click("Connect")
            assertTrue(activity.settle(10000) { activity.shows("Server key CHANGED") })
            // A changed key opens no session.
            assertTrue(Sessions.open.isEmpty())
            // Forgetting the saved key turns the next Connect back into a trust question.
            activity.click("Forget saved key")
            activity.click("Hosts")
            activity.click("Connect")
            assertTrue(activity.settle(5000) { activity.shows("Trust this server?") })
        }
    }
}
