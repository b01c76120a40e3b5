/*
 * Stand-in for androidx.fragment.app.FragmentActivity (an AAR that no reachable registry serves):
 * a plain android.app.Activity, which is all that MainActivity and BiometricPrompt need of it.
 */
package androidx.fragment.app

open class FragmentActivity : android.app.Activity()
