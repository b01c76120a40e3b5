/*
 * Holds one saved connection's settings as an immutable record; every field has a default, and
 * each new instance gets a random UUID id unless one is passed in.
 */
package com.ralmeria.leahcim.terminal

import java.util.UUID

data class Host(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val address: String = "",
    val port: Int = 22,
    val user: String = "",
    val useKey: Boolean = false,
    val passwordSealed: String = "",
    val keySealed: String = "",
    val passphraseSealed: String = "",
    val startupCommand: String = "",
    val autoConnect: Boolean = false,
    val autoReconnect: Boolean = true,
)
