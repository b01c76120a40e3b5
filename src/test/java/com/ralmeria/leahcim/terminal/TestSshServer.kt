/*
 * A real SSH server on loopback for the session tests: Apache SSHD with /bin/sh as the shell,
 * one password, optionally one accepted public key, and a host key kept in [hostKey].
 */
package com.ralmeria.leahcim.terminal

import java.io.Closeable
import java.io.File
import java.security.PublicKey
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellFactory

class TestSshServer(hostKey: File, port: Int = 0, key: PublicKey? = null) : Closeable {
    private val server = SshServer.setUpDefaultServer().apply {
        host = "localhost"
        this.port = port
        keyPairProvider = SimpleGeneratorHostKeyProvider(hostKey.toPath())
        passwordAuthenticator = PasswordAuthenticator { _, password, _ -> password == "pw" }
        publickeyAuthenticator = PublickeyAuthenticator { _, offered, _ -> key != null && KeyUtils.compareKeys(offered, key) }
        shellFactory = ProcessShellFactory("/bin/sh", "/bin/sh", "-i")
        start()
    }

    val port: Int get() = server.port

    override fun close() = server.stop(true)
}
