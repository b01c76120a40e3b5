/*
 * Runs an SFTP-only SSH server on port 8023 as a foreground service, exposing shared storage to
 * clients holding the one bundled public key. onStartCommand shows the ongoing notification, takes
 * a partial wake lock and builds the server on a background thread. start() reports failure
 * through a second notification instead of throwing. The SFTP listener passes changed paths to
 * scan() so the media index follows uploads, moves and deletions, and onDestroy stops the server
 * and drops the wake lock.
 */
package com.ralmeria.leahcim.terminal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.IBinder
import android.os.PowerManager
import java.io.File
import java.nio.file.CopyOption
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.sftp.server.FileHandle
import org.apache.sshd.sftp.server.Handle
import org.apache.sshd.sftp.server.SftpEventListener
import org.apache.sshd.sftp.server.SftpSubsystemFactory

class FileServerService : Service() {

    private var server: SshServer? = null
    private var wake: PowerManager.WakeLock? = null
    /** The thread starting the server; MainActivity's onCreate and onStart each send a start. */
    private var starting: Thread? = null
    /**
     * Remote handles that have received at least one write; it is a concurrent set because
     * listener callbacks from every session share it.
     */
    private val written = ConcurrentHashMap.newKeySet<String>()

    // Tells the media scanner about files written, moved or removed over SFTP.
    private val scanListener = object : SftpEventListener {
        // Every write adds the handle, so a file written in many chunks still leaves only one
        // entry.
        override fun written(
            session: ServerSession, remoteHandle: String, localHandle: FileHandle?,
            offset: Long, data: ByteArray, dataOffset: Int, dataLen: Int, thrown: Throwable?,
        ) { written.add(remoteHandle) }

        override fun closed(
            session: ServerSession, remoteHandle: String, localHandle: Handle, thrown: Throwable?,
        ) {
            // remove returns false for handles that were only read, so those are never scanned; a
            // failed close clears the entry but skips the scan.
            if (written.remove(remoteHandle) && thrown == null) scan(localHandle.file)
        }

        override fun moved(
            session: ServerSession, src: Path, dst: Path,
            opts: MutableCollection<out CopyOption>?, thrown: Throwable?,
        ) {
            if (thrown != null) return
            // Both paths are scanned so the old location leaves the media index and the new one
            // enters it.
            scan(src); scan(dst)
        }

        override fun removed(session: ServerSession, path: Path, isDirectory: Boolean, thrown: Throwable?) {
            // Directory removals are skipped; only removed files are scanned.
            if (thrown == null && !isDirectory) scan(path)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH, "File access", NotificationManager.IMPORTANCE_LOW)
        )
        val n = Notification.Builder(this, CH)
            .setSmallIcon(android.R.drawable.ic_menu_upload)
            .setContentTitle("Leahcim file access is on")
            .setContentText("Port $PORT, key login only")
            .setOngoing(true)
            .build()
        // The companion start uses startForegroundService, which requires this call soon after; it
        // runs before the server check so repeated start commands also meet that rule.
        startForeground(78, n)
        // server is set only after a successful start, so a start command that comes after a
        // failure tries again; one that comes while a start still runs leaves the port to it.
        if (server == null && starting?.isAlive != true) {
            val w = wake ?: getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "leahcimterminal:files")
            // Not reference-counted, so the single release in onDestroy frees it fully.
            w.setReferenceCounted(false); w.acquire(); wake = w
            // Key generation and binding the port can block, so setup runs off the main thread.
            starting = Thread { start() }.apply { start() }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // this method again with a null intent.
        return START_STICKY
    }

    private fun start() {
        try {
            // Give the SSH library a home directory and a user name.
            System.setProperty("user.home", filesDir.absolutePath)
            if (System.getProperty("user.name").isNullOrEmpty()) {
                System.setProperty("user.name", "leahcim")
            }
            // The raw resource must hold one authorized_keys line; a malformed line throws here
            // and ends in the failure notification below.
            val pub = resources.openRawResource(R.raw.authorized_key)
                .bufferedReader().readText().trim()
            val authorized = AuthorizedKeyEntry.parseAuthorizedKeyEntry(pub)
                .resolvePublicKey(null, PublicKeyEntryResolver.IGNORING)
            server = SshServer.setUpDefaultServer().apply {
                port = PORT
                // The RSA host key is generated on first start and saved to hostkey.ser, so later
                // starts present the same host key to clients.
                keyPairProvider = SimpleGeneratorHostKeyProvider(
                    File(filesDir, "hostkey.ser").toPath()
                ).apply { setAlgorithm("RSA"); setKeySize(3072) }
                // Only a key equal to the bundled one is accepted; the user name and session are
                // ignored.
                publickeyAuthenticator = PublickeyAuthenticator { _, key, _ ->
                    KeyUtils.compareKeys(key, authorized)
                }
                // These nulls turn off password and keyboard-interactive login, shell and exec,
                // leaving SFTP as the only subsystem.
                passwordAuthenticator = null
                keyboardInteractiveAuthenticator = null
                shellFactory = null
                commandFactory = null
                subsystemFactories = listOf(
                    SftpSubsystemFactory.Builder().build().apply {
                        addSftpEventListener(scanListener)
                    }
                )
                // Every session is rooted at ROOT, so a client path such as /DCIM resolves inside
                // shared storage.
                fileSystemFactory = VirtualFileSystemFactory(Paths.get(ROOT))
                start()
            }
            // Clears a failure notification left by an earlier attempt.
            getSystemService(NotificationManager::class.java).cancel(79)
        } catch (t: Throwable) {
            // The full stack trace overwrites server-error.txt on each failure.
            File(filesDir, "server-error.txt").writeText(t.stackTraceToString())
            // The short text is capped at 300 characters; the expanded view adds up to 600
            // characters of trace.
            val msg = "${t.javaClass.simpleName}: ${t.message.orEmpty()}".take(300)
            getSystemService(NotificationManager::class.java).notify(
                79, Notification.Builder(this, CH)
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentTitle("Leahcim file access FAILED")
                    .setContentText(msg)
                    .setStyle(Notification.BigTextStyle()
                        .bigText(msg + "\n" + t.stackTraceToString().take(600)))
                    .build()
            )
        }
    }

    private fun scan(p: Path) {
        val s = p.toString()
        // Example: "/DCIM/a.jpg" becomes "/storage/emulated/0/DCIM/a.jpg", "DCIM/a.jpg" gets the
        // slash added, and a path already under ROOT is left unchanged.
        val path = if (s.startsWith(ROOT)) s else "$ROOT${if (s.startsWith("/")) s else "/$s"}"
        // With null MIME types the scanner works out each type itself, and with a null callback
        // the result is not observed.
        MediaScannerConnection.scanFile(applicationContext, arrayOf(path), null, null)
    }

    override fun onDestroy() {
        // Each step is wrapped on its own so a failing stop still lets the wake lock be released
        // and super.onDestroy run.
        runCatching { server?.stop(true) }
        runCatching { wake?.release() }
        super.onDestroy()
    }

    companion object {
        const val PORT = 8023
        private const val ROOT = "/storage/emulated/0"
        private const val CH = "files"
        fun start(c: Context) = c.startForegroundService(Intent(c, FileServerService::class.java))
    }
}
