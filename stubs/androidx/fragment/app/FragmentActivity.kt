/*
 * Stand-in for androidx.fragment.app.FragmentActivity (its AAR's resources do not link with
 * Debian's aapt): a plain android.app.Activity, which is all that MainActivity and BiometricPrompt
 * need of it.
 */
package androidx.fragment.app

open class FragmentActivity : android.app.Activity()
