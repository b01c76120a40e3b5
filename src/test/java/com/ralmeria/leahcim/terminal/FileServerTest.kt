/*
 * The file server as the app starts it: with all-files access, MainActivity (and BootReceiver
 * after boot) start the SFTP server on port 8023; a client with the bundled key lists, uploads,
 * renames and deletes under /storage/emulated/0 and each change reaches the media scanner; other
 * keys and passwords are refused; without access nothing starts; a failed start is reported.
 */
package com.ralmeria.leahcim.terminal

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair
import java.io.ByteArrayInputStream
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection

/**
 * Each test calls device(...) before any component starts, so the all-files-access mode is already
 * set when MainActivity, BootReceiver or FileServerService.start run.
 */
@RunWith(RobolectricTestRunner::class)
class FileServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val root = "/storage/emulated/0"
    /**
     * The tests look up the notification with id 79 through this shadow; null means none is
     * posted.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Runs the service that the app asked Android to start, as Android would. */
    private fun runStartedService() = Robolectric.buildService(FileServerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    /**
     * Opens an SFTP channel to localhost on FileServerService.PORT after configure has added any
     * identities. runCatching turns any failure in connecting, authenticating or opening the
     * channel into null, so callers can poll until it succeeds or assert that it was refused.
     */
    private fun sftp(configure: JSch.() -> Unit, password: String? = null): ChannelSftp? = runCatching {
        val session = JSch().apply(configure).getSession("anyone", "localhost", FileServerService.PORT)
        // The client keeps no known hosts, so host-key checking is turned off; without this, every
        // connect would fail before authentication.
        session.setConfig("StrictHostKeyChecking", "no")
        password?.let { session.setPassword(it) }
        session.connect(5000)
        (session.openChannel("sftp") as ChannelSftp).apply { connect(5000) }
    }.getOrNull()

    /**
     * Loads the private key from the test resource /keys/files_key with no passphrase; the !!
     * fails the test at once if the resource is absent.
     */
    private fun withBundledKey(): JSch.() -> Unit = { addIdentity("files", javaClass.getResourceAsStream("/keys/files_key")!!.readBytes(), null, null) }

    /**
     * Polls up to 300 times, 20 ms apart (about 6 s), and returns false if condition never holds.
     */
    private fun await(condition: () -> Boolean): Boolean {
        repeat(300) { if (condition()) return true; Thread.sleep(20) }
        return false
    }

    @Test
    fun keyHolderManagesSharedStorageAndTheMediaIndexFollows() {
        device(allFilesAccess = true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The app's onCreate and onStart each send a start; the second must not fail on the port.
        val service = runStartedService().startCommand(0, 2)
        try {
            var client: ChannelSftp? = null
            // The connect is retried until it succeeds, since the server may not be listening yet;
            // the open channel is captured in client.
            assertTrue(await { sftp(withBundledKey()).also { client = it } != null })
            val sftp = client!!
            // Written straight to disk rather than over SFTP, so the download below is this file's
            // only use; the exact-set check further down requires that its path never reaches the
            // media scanner.
            File(root, "read-me.txt").writeText("only read")
            sftp.put(ByteArrayInputStream("hello".toByteArray()), "/up.txt")
            sftp.rename("/up.txt", "/moved.txt")
            sftp.get("/read-me.txt").readBytes()
            assertTrue(sftp.ls("/").any { it.filename == "moved.txt" })
            sftp.rm("/moved.txt")
            sftp.disconnect()
            // Waits for the last change's path before comparing whole sets, so the comparison does
            // not run before the scans arrive.
            assertTrue(await { "$root/moved.txt" in ShadowMediaScannerConnection.getSavedPaths() })
            // As a set, repeated scans of a path collapse into one: up.txt comes from the upload,
            // moved.txt from the rename and the delete, and read-me.txt, which was only read, must
            // be absent.
            assertEquals(setOf("$root/up.txt", "$root/moved.txt"), ShadowMediaScannerConnection.getSavedPaths())

            val other = KeyPair.genKeyPair(JSch(), KeyPair.ECDSA, 256)
            // A freshly generated ECDSA key that the server has never seen must be refused;
            // writePrivateKey produces the bytes that addIdentity takes.
            assertNull(sftp({ addIdentity("other", other.let { p -> java.io.ByteArrayOutputStream().also { p.writePrivateKey(it) }.toByteArray() }, null, null) }))
            // A password login with no key must be refused too.
            assertNull(sftp({}, password = "anything"))
            // The two starts together must not have posted the failure notification.
            assertNull(notifications.getNotification(79))
        } finally {
            // Runs in finally so the service is torn down even when an assertion fails.
            service.destroy()
        }
    }

    @Test
    fun withoutAccessNothingStartsAndBootStartsOnlyWithIt() {
        device(allFilesAccess = false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without access, the activity sends the user to the all-files-access settings screen.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // A boot without access starts no service.
        assertNull(shadowOf(app).nextStartedService)
        device(allFilesAccess = true)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // The same receiver starts the service once access is granted, so the mode is checked at
        // each boot.
        assertEquals(FileServerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun failedStartIsReportedAndAGoodStartClearsIt() {
        device(allFilesAccess = true)
        // A plain ServerSocket holds the port, so the server's bind fails; use closes the socket
        // when the block ends, which frees the port for the second start below.
        val service = ServerSocket(FileServerService.PORT).use {
            FileServerService.start(app)
            // The failure notification can arrive after startCommand returns, so it is awaited
            // while the port is still held.
            runStartedService().also { assertTrue(await { notifications.getNotification(79) != null }) }
        }
        assertEquals("Leahcim file access FAILED", notifications.getNotification(79).extras.getString("android.title"))
        // The failure also appears in the notification title and in server-error.txt under
        // filesDir, which names the exception.
        assertTrue(File(app.filesDir, "server-error.txt").readText().contains("BindException"))
        try {
            // A second start, with the port now free, must clear notification 79 and then accept
            // the bundled key.
            service.startCommand(0, 2)
            assertTrue(await { notifications.getNotification(79) == null })
            assertTrue(await { sftp(withBundledKey()) != null })
        } finally {
            service.destroy()
        }
    }
}
