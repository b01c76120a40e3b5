/*
 * A server key seen for the first time, waiting for the user: the connecting thread blocks in
 * await until the dialog calls answer.
 */
package com.ralmeria.leahcim.terminal

import java.util.concurrent.CompletableFuture

class TrustRequest(val hostSpec: String, val keyType: String, val fingerprint: String) {
    private val answer = CompletableFuture<Boolean>()

    fun answer(trust: Boolean) { answer.complete(trust) }

    fun await(): Boolean = answer.get()
}
