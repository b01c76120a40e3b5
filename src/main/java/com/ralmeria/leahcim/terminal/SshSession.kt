/*
 * Runs one SSH shell with JSch and feeds its output into a TalreLix terminal emulator,
 * reconnecting after drops with growing delays. start launches a writer coroutine that drains the
 * input channel into the live shell, and runLoop, which calls connectAndPump repeatedly and
 * decides whether and when to retry. The shell field is shared by the writer, the resize callback,
 * close and connectAndPump; bytes sent while it is null are taken from the channel and dropped.
 * close raises closedByUser first so every loop exits instead of reporting a failure.
 */
package com.ralmeria.leahcim.terminal

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.graphics.Color
import com.jcraft.jsch.ChannelShell
import com.jcraft.jsch.JSch
import com.jcraft.jsch.UIKeyboardInteractive
import com.jcraft.jsch.UserInfo
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.talrelix.terminal.TerminalEmulator
import org.talrelix.terminal.TerminalEmulatorFactory

/**
 * One live SSH session plus its TalreLix-backed emulator. Owns the socket,
 * the channel, the reader pump, and auto-reconnect with exponential backoff.
 */
class SshSession(
    val host: Host,
    private val store: HostStore,
    private val trustSink: (TrustRequest) -> Unit,
) {
    /**
     * A fresh random id per instance, so two sessions to the same host stay distinct.
     */
    val id: String = UUID.randomUUID().toString()
    val title: String get() = host.name.ifBlank { host.address }

    /**
     * SupervisorJob keeps one failing child from cancelling the others, and IO suits JSch's
     * blocking calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null

    // Keystrokes are fed over an unlimited channel so the (non-suspending)
    // emulator input callback never blocks.
    private val input = Channel<ByteArray>(Channel.UNLIMITED)

    private val _status = MutableStateFlow("Connecting…")
    val status: StateFlow<String> = _status

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    // false once the session has permanently ended (user closed it, or it gave up).
    private val _alive = MutableStateFlow(true)
    val alive: StateFlow<Boolean> = _alive
    /**
     * Volatile because close writes it on the caller's thread while IO threads read it in runLoop
     * and the read loop.
     */
    @Volatile private var closedByUser = false

    /**
     * Set only after the channel connects and cleared after the pump ends; the writer and resize
     * coroutines read it from other threads.
     */
    @Volatile private var shell: ChannelShell? = null
    /**
     * Filled in by the host-key repository callback and cleared at the start of every attempt.
     */
    @Volatile private var changedHost: String? = null
    /**
     * The unknown server key waiting for the user; close withdraws it as a Reject, so that the
     * connecting thread stops waiting and the prompt can leave with the session.
     */
    @Volatile var asking: TrustRequest? = null
        private set

    /**
     * Last known terminal size, reused by setPtyType so a reconnect keeps the current size.
     */
    private var rows = 24
    private var cols = 80

    val emulator: TerminalEmulator = TerminalEmulatorFactory.create(
        Looper.getMainLooper(),
        initialRows = rows,
        initialCols = cols,
        defaultForeground = Color(0xFFE6EDF3),
        defaultBackground = Color(0xFF0B0F14),
        onKeyboardInput = { send(it) },
        onResize = {
            rows = it.rows; cols = it.columns
            scope.launch {
                // With no shell yet nothing is sent, but the stored size still applies on the next
                // connect.
                runCatching { shell?.setPtySize(cols, rows, 0, 0) }
            }
        },
    )

    fun start() {
        // Each chunk is flushed so keystrokes go out at once, and a failed write is swallowed so
        // the loop keeps draining.
        scope.launch { for (bytes in input) runCatching { shell?.outputStream?.let { it.write(bytes); it.flush() } } }
        job = scope.launch { runLoop() }
    }

    /**
     * Never suspends; on an unlimited channel trySend succeeds unless the channel is closed, and
     * the result is ignored.
     */
    fun send(bytes: ByteArray) { input.trySend(bytes) }
    fun send(text: String) { send(text.toByteArray(Charsets.UTF_8)) }

    /**
     * Disconnecting unblocks the read in connectAndPump; the emulator is closed on the main looper
     * it was created with.
     */
    fun close() {
        closedByUser = true
        asking?.answer(false)
        _alive.value = false
        runCatching { shell?.disconnect() }
        runCatching { shell?.session?.disconnect() }
        job?.cancel()
        scope.cancel()
        Handler(Looper.getMainLooper()).post { runCatching { emulator.close() } }
    }

    /** Forget this host's pinned key. */
    fun forgetHostKey() = store.forget(hostSpec())

    fun hostSpec(): String = if (host.port == 22) host.address else "[${host.address}]:${host.port}"

    private suspend fun runLoop() {
        // attempt counts consecutive failures; a clean disconnect resets it to 0.
        var attempt = 0
        while (!closedByUser) {
            _status.value = if (attempt == 0) "Connecting…" else "Reconnecting (try $attempt)…"
            // Null when connectAndPump returned normally, meaning the server closed the stream.
            val why = runCatching { connectAndPump() }.exceptionOrNull()
            if (closedByUser) break

            _connected.value = false
            val changed = changedHost
            // Precedence: key change first, then the exception message or class name, then a plain
            // disconnect.
            val reason = changed?.let {
                "Server key CHANGED for $it. Refusing to connect (possible attack). If the server was reinstalled, use “Forget saved key”."
            } ?: why?.let { "Connection failed: ${it.message ?: it.javaClass.simpleName}" } ?: "Disconnected"
            _status.value = reason
            note("\r\n[$reason]\r\n")

            // A key mismatch is a security event: never auto-retry it.
            if (changed != null || !host.autoReconnect) break

            attempt = if (why == null) 0 else attempt + 1
            // attempt 0 gives 1 shl 0 = 1s, attempt 3 gives 8s, and attempt 5 or more gives 32,
            // capped to 30s.
            val backoff = minOf(30, 1 shl minOf(attempt, 5)) // 1,2,4,8,16,30…
            // One-second steps keep the countdown in the status current and notice a close within
            // a second.
            for (s in backoff downTo 1) {
                if (closedByUser) return
                _status.value = "$reason — retrying in ${s}s"
                delay(1000)
            }
        }
        // Reached when auto-reconnect is off, a key changed, or the user closed the session.
        _alive.value = false
    }

    /**
     * Shows local text in the emulator as if the server sent it; errors are ignored.
     */
    private fun note(text: String) { runCatching { emulator.writeInput(text.toByteArray()) } }

    private suspend fun connectAndPump() = withContext(Dispatchers.IO) {
        changedHost = null
        // The callback stores its string in changedHost, which runLoop treats as a changed server
        // key.
        // A key seen after close is rejected at once instead of being put to the user.
        val ask = { request: TrustRequest -> asking = request; if (closedByUser) request.answer(false) else trustSink(request) }
        val jsch = JSch().apply { setHostKeyRepository(StrictRepo(store, ask, { changedHost = it })) }
        val pw = Vault.open(host.passwordSealed)

        if (host.useKey) {
            val key = Vault.open(host.keySealed).toByteArray(Charsets.UTF_8)
            val pass = Vault.open(host.passphraseSealed).takeIf { it.isNotEmpty() }?.toByteArray(Charsets.UTF_8)
            jsch.addIdentity("leahcim-key", key, null, pass)
        }

        val s = jsch.getSession(host.user, host.address, host.port)
        // Fail on any host-key mismatch.
        s.setConfig("StrictHostKeyChecking", "yes")
        s.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password")
        if (pw.isNotEmpty()) s.setPassword(pw)
        // Answers JSch without asking anyone: yes/no questions are declined, and
        // keyboard-interactive gets the stored password for every prompt, or null when there is
        // none.
        s.userInfo = object : UserInfo, UIKeyboardInteractive {
            override fun getPassphrase(): String? = Vault.open(host.passphraseSealed).takeIf { it.isNotEmpty() }
            override fun getPassword(): String? = pw.takeIf { it.isNotEmpty() }
            override fun promptPassphrase(message: String?): Boolean = host.passphraseSealed.isNotEmpty()
            override fun promptPassword(message: String?): Boolean = pw.isNotEmpty()
            override fun promptYesNo(message: String?): Boolean = false
            override fun showMessage(message: String?) = Unit
            override fun promptKeyboardInteractive(
                destination: String?, name: String?, instruction: String?,
                prompt: Array<out String>?, echo: BooleanArray?,
            ): Array<String?>? = if (pw.isNotEmpty() && prompt != null) Array(prompt.size) { pw } else null
        }
        // Keepalive: probe every 30s, give up after 4 missed replies.
        s.setServerAliveInterval(30_000)
        s.setServerAliveCountMax(4)

        s.connect(15_000)

        try {
            val ch = (s.openChannel("shell") as ChannelShell).apply {
                setPtyType("xterm-256color", cols, rows, 0, 0)
            }
            // Taken before the channel connects: JSch drops what the server sends while no stream
            // exists, such as a login banner and the first prompt.
            val ins = ch.inputStream
            ch.connect(10_000)
            shell = ch
            // A resize that came while the channel connected found no shell, so the size goes out
            // now.
            ch.setPtySize(cols, rows, 0, 0)
            _connected.value = true
            _status.value = "Connected to ${host.user}@${host.address}"

            // Queued through send, so the writer delivers it now that shell is set.
            if (host.startupCommand.isNotBlank()) send(host.startupCommand + "\n")

            val buf = ByteArray(16 * 1024)
            while (!closedByUser) {
                // Blocks until data arrives; a negative count marks end of stream, and thrown
                // errors reach runLoop as the failure reason.
                val n = ins.read(buf)
                if (n < 0) break
                emulator.writeInput(buf, 0, n)
            }
            runCatching { ch.disconnect() }
        } finally {
            // Also after a failed channel or read, so no session, socket or thread is left.
            runCatching { s.disconnect() }
            // Cleared so later writes and resizes stop targeting the ended channel.
            shell = null
        }
    }
}
