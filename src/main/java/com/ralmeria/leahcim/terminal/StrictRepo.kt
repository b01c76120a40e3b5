/*
 * JSch's host-key repository over HostStore's trusted keys, keyed by the host spec that JSch
 * passes ("host", or "[host]:port" off port 22). An equal key passes; an unknown key is put to the
 * user as a TrustRequest and saved when trusted; a different key calls onChanged and is refused.
 */
package com.ralmeria.leahcim.terminal

import android.util.Base64
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.UserInfo
import java.security.MessageDigest

class StrictRepo(
    private val store: HostStore,
    private val trustSink: (TrustRequest) -> Unit,
    private val onChanged: (String) -> Unit,
) : HostKeyRepository {
    override fun check(host: String, key: ByteArray): Int {
        val encoded = Base64.encodeToString(key, Base64.NO_WRAP)
        val known = store.knownKey(host)
        if (known == encoded) return HostKeyRepository.OK
        if (known != null) {
            onChanged(host)
            return HostKeyRepository.CHANGED
        }
        // The SHA-256 fingerprint in the form ssh prints: unpadded base64 behind "SHA256:".
        val digest = MessageDigest.getInstance("SHA-256").digest(key)
        val request = TrustRequest(host, HostKey(host, key).type, "SHA256:" + Base64.encodeToString(digest, Base64.NO_WRAP or Base64.NO_PADDING))
        trustSink(request)
        if (!request.await()) return HostKeyRepository.NOT_INCLUDED
        store.trust(host, encoded)
        return HostKeyRepository.OK
    }

    override fun add(hostkey: HostKey, ui: UserInfo?) = store.trust(hostkey.host, hostkey.key)

    override fun remove(host: String, type: String?) = store.forget(host)

    override fun remove(host: String, type: String?, key: ByteArray?) = store.forget(host)

    override fun getKnownHostsRepositoryID() = "leahcim-known-hosts"

    override fun getHostKey(): Array<HostKey> = emptyArray()

    /** The trusted key, so that JSch asks the server for a key of the same type. */
    override fun getHostKey(host: String, type: String?): Array<HostKey> =
        store.knownKey(host)?.let { arrayOf(HostKey(host, Base64.decode(it, Base64.NO_WRAP))) } ?: emptyArray()
}
