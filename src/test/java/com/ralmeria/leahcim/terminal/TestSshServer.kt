/*
 * A real SSH server on loopback for the session tests: Apache SSHD with /bin/sh as the shell,
 * one password, optionally one accepted public key, and a host key kept in [hostKey].
 */
package com.ralmeria.leahcim.terminal

import android.content.Context
import com.jcraft.jsch.JSch
import java.io.Closeable
import java.io.File
import java.security.PublicKey
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.server.shell.ShellFactory

class TestSshServer(hostKey: File, port: Int = 0, key: PublicKey? = null) : Closeable {
    private val server = SshServer.setUpDefaultServer().apply {
        host = "localhost"
        this.port = port
        keyPairProvider = SimpleGeneratorHostKeyProvider(hostKey.toPath())
        passwordAuthenticator = PasswordAuthenticator { _, password, _ -> password == "pw" }
        publickeyAuthenticator = PublickeyAuthenticator { _, offered, _ -> key != null && KeyUtils.compareKeys(offered, key) }
        shellFactory = ShellFactory { channel -> shell = channel; ProcessShellFactory("/bin/sh", "/bin/sh", "-i").createShell(channel) }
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

    override fun close() = server.stop(true)
}
