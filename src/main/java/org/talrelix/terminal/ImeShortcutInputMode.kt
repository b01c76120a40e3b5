/*
 * Three shortcut input modes for the input method, one of them disabled.
 */
package org.talrelix.terminal

enum class ImeShortcutInputMode {
    DISABLED,
    TYPE_NULL,
    FORCE_ASCII
}
