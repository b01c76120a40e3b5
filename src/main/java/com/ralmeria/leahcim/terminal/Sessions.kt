/*
 * The process-wide state behind the UI: the host store, the vault key and the open SSH sessions.
 * init runs on every MainActivity create but sets up only once per application, and that first
 * time opens the hosts marked auto-connect. Sessions leave the list, with any trust request they
 * wait on, when closed or when they end on their own, and every change tells KeeperService how many
 * are open.
 */
package com.ralmeria.leahcim.terminal

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

object Sessions {
    private var context: Context? = null
    lateinit var store: HostStore
        private set

    /** Open sessions, oldest first; Compose reads it as state. */
    val open = mutableStateListOf<SshSession>()

    /** Unknown server keys waiting for the user, shown one at a time. */
    val trustRequests = mutableStateListOf<TrustRequest>()

    private val main = CoroutineScope(Dispatchers.Main)

    fun init(context: Context) {
        val app = context.applicationContext
        if (this.context === app) return
        this.context = app
        Vault.init(app)
        store = HostStore(app)
        open.clear()
        trustRequests.clear()
        store.load().filter { it.autoConnect }.forEach { open(it) }
    }

    fun open(host: Host): SshSession {
        val session = SshSession(host, store) { request -> main.launch { trustRequests += request } }
        session.start()
        open += session
        main.launch {
            session.alive.first { !it }
            drop(session)
        }
        sync()
        return session
    }

    fun find(id: String): SshSession? = open.firstOrNull { it.id == id }

    fun close(id: String) {
        val session = find(id) ?: return
        session.close()
        drop(session)
    }

    fun answer(request: TrustRequest, trust: Boolean) {
        trustRequests.remove(request)
        request.answer(trust)
    }

    private fun drop(session: SshSession) {
        // Its waiting trust request, answered as a Reject by close, leaves the screen with it.
        session.asking?.let(trustRequests::remove)
        if (open.remove(session)) sync()
    }

    private fun sync() = context?.let { KeeperService.sync(it, open.size) }
}
