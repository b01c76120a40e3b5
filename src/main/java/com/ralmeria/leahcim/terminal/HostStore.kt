/*
 * Persists the saved host list as one JSON array string in a private preferences file, and keeps a
 * second preferences file that maps a host spec to a trusted key string. Every change to the list
 * reads the whole list, edits it in memory and writes all of it back, so upsert and delete each
 * cost a full load and save.
 */
package com.ralmeria.leahcim.terminal

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class HostStore(context: Context) {
    private val sp = context.getSharedPreferences("hosts", Context.MODE_PRIVATE)
    private val known = context.getSharedPreferences("known_hosts", Context.MODE_PRIVATE)

    fun load(): List<Host> {
        // A missing or unparseable list yields an empty array, so load returns an empty list
        // instead of throwing on bad stored data.
        val arr = runCatching { JSONArray(sp.getString("list", "[]")) }.getOrElse { JSONArray() }
        val out = mutableListOf<Host>()
        for (i in 0 until arr.length()) {
            // Each entry is parsed on its own: an element that is not an object, or that has no
            // id, is skipped without failing the rest.
            runCatching {
                val o = arr.getJSONObject(i)
                // Missing optional fields fall back to empty strings or false, except port, which
                // defaults to 22, and autoReconnect, which defaults to true.
                out += Host(
                    id = o.getString("id"),
                    name = o.optString("name"),
                    address = o.optString("address"),
                    port = o.optInt("port", 22),
                    user = o.optString("user"),
                    useKey = o.optBoolean("useKey"),
                    passwordSealed = o.optString("pw"),
                    keySealed = o.optString("key"),
                    passphraseSealed = o.optString("pass"),
                    startupCommand = o.optString("startup"),
                    autoConnect = o.optBoolean("auto"),
                    autoReconnect = o.optBoolean("reconnect", true)
                )
            }
        }
        return out
    }

    fun save(hosts: List<Host>) {
        val arr = JSONArray()
        for (h in hosts) {
            arr.put(JSONObject().apply {
                put("id", h.id)
                put("name", h.name)
                put("address", h.address)
                put("port", h.port)
                put("user", h.user)
                put("useKey", h.useKey)
                put("pw", h.passwordSealed)
                put("key", h.keySealed)
                put("pass", h.passphraseSealed)
                put("startup", h.startupCommand)
                put("auto", h.autoConnect)
                put("reconnect", h.autoReconnect)
            })
        }
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so a
        // later load in this process sees the new list.
        sp.edit().putString("list", arr.toString()).apply()
    }

    fun upsert(host: Host) {
        val all = load().toMutableList()
        // A matching id is replaced in place, keeping list order; an unknown id is appended at the
        // end.
        val i = all.indexOfFirst { it.id == host.id }
        if (i >= 0) all[i] = host else all += host
        save(all)
    }

    fun delete(id: String) = save(load().filterNot { it.id == id })

    /**
     * Keys are looked up by the exact host spec string; null means no key has been trusted for it.
     */
    fun knownKey(hostSpec: String): String? = known.getString(hostSpec, null)
    fun trust(hostSpec: String, keyB64: String) = known.edit().putString(hostSpec, keyB64).apply()
    fun forget(hostSpec: String) = known.edit().remove(hostSpec).apply()
}
