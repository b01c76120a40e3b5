/*
 * Screen choices: the host list, an editor holding an optional host, and a terminal keyed by id.
 */
package com.ralmeria.leahcim.terminal

sealed class Screen {
    object List : Screen()
    class Edit(val host: Host?) : Screen()
    class Term(val id: String) : Screen()
}
