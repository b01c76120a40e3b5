/*
 * Stand-in for androidx.biometric.BiometricManager: a device with a screen-lock credential whose
 * user authenticates. A run may set [device] to NOTHING_ENROLLED (no credential, so nothing can
 * prompt) or CANCELLED (the user dismisses every prompt); [prompts] counts the prompts shown.
 */
package androidx.biometric

import android.content.Context

class BiometricManager private constructor() {
    enum class Device { AUTHENTICATES, NOTHING_ENROLLED, CANCELLED }

    object Authenticators {
        const val BIOMETRIC_STRONG = 0x000F
        const val DEVICE_CREDENTIAL = 0x8000
    }

    fun canAuthenticate(authenticators: Int): Int =
        if (device == Device.NOTHING_ENROLLED) BIOMETRIC_ERROR_NONE_ENROLLED else BIOMETRIC_SUCCESS

    companion object {
        const val BIOMETRIC_SUCCESS = 0
        const val BIOMETRIC_ERROR_NONE_ENROLLED = 11

        @Volatile var device = Device.AUTHENTICATES
        @Volatile var prompts = 0

        fun from(context: Context) = BiometricManager()
    }
}
