/*
 * A real SSH server on loopback for the session tests: Apache SSHD with /bin/sh as the shell behind
 * a banner, one password, optionally one accepted public key, and a host key kept in [hostKey].
 */
package com.ralmeria.leahcim.terminal

import android.app.Activity
import android.content.Context
import com.jcraft.jsch.JSch
import java.io.Closeable
import java.io.File
import java.io.OutputStream
import java.nio.file.Files
import java.security.PublicKey
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.server.shell.ShellFactory
import org.robolectric.RuntimeEnvironment

class TestSshServer(hostKey: File = File(Files.createTempDirectory("ssh").toFile(), "host.ser"), port: Int = 0, key: PublicKey? = null) : Closeable {
    val server = SshServer.setUpDefaultServer().apply {
        host = "localhost"
        this.port = port
        keyPairProvider = SimpleGeneratorHostKeyProvider(hostKey.toPath())
        passwordAuthenticator = PasswordAuthenticator { _, password, _ -> password == "pw" }
        publickeyAuthenticator = PublickeyAuthenticator { _, offered, _ -> key != null && KeyUtils.compareKeys(offered, key) }
        shellFactory = ShellFactory { channel ->
            shell = channel
            val sh = ProcessShellFactory("/bin/sh", "/bin/sh", "-i").createShell(channel)
            // A banner sent before the shell request is answered, where JSch can still drop it.
            object : Command by sh {
                override fun setOutputStream(out: OutputStream) = sh.setOutputStream(out.apply { write("Welcome\r\n".toByteArray()); flush() })
            }
        }
        start()
    }

    /** The last shell's channel; its environment follows the client's window size. */
    var shell: ChannelSession? = null

    val port: Int get() = server.port

    /** Trusts this server's key in [context]'s store, as an earlier session would have. */
    fun trustIn(context: Context) {
        val repo = StrictRepo(HostStore(context), { it.answer(true) }, {})
        JSch().apply { setHostKeyRepository(repo) }.getSession("me", "localhost", port).runCatching { connect(5000) }
    }

    /** Starts the app with one host on this server, its key trusted, presses Connect and waits for the first try. */
    fun connect(password: String = "pw", startup: String = ""): Pair<Activity, SshSession> {
        trustIn(RuntimeEnvironment.getApplication())
        val activity = startWith(hostAt(port, password, startup))
        activity.click("Connect")
        val session = Sessions.open.single()
        activity.settle(10000) { session.status.value != "Connecting…" }
        return activity to session
    }

    override fun close() = server.stop(true)
}
