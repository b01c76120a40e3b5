/*
 * Stand-in for androidx.biometric.BiometricPrompt: authenticate "shows" the prompt and the
 * stand-in device answers on the given executor, succeeding unless BiometricManager.device is
 * CANCELLED, which reports the user's cancel as an error.
 */
package androidx.biometric

import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor

/**
 * Answers each authenticate at once on the executor, with success or, when BiometricManager.device
 * is CANCELLED, a cancel error. No prompt is shown, unlike the library.
 */
class BiometricPrompt(
    activity: FragmentActivity,
    private val executor: Executor,
    private val callback: AuthenticationCallback,
) {
    abstract class AuthenticationCallback {
        open fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}
        open fun onAuthenticationSucceeded(result: AuthenticationResult) {}
        open fun onAuthenticationFailed() {}
    }

    class AuthenticationResult

    class PromptInfo private constructor(val title: CharSequence, val subtitle: CharSequence?, val authenticators: Int) {
        class Builder {
            private var title: CharSequence = ""
            private var subtitle: CharSequence? = null
            private var authenticators = 0
            fun setTitle(title: CharSequence) = apply { this.title = title }
            fun setSubtitle(subtitle: CharSequence?) = apply { this.subtitle = subtitle }
            fun setAllowedAuthenticators(authenticators: Int) = apply { this.authenticators = authenticators }
            fun build() = PromptInfo(title, subtitle, authenticators)
        }
    }

    fun authenticate(info: PromptInfo) {
        BiometricManager.prompts++
        executor.execute {
            if (BiometricManager.device == BiometricManager.Device.CANCELLED) {
                callback.onAuthenticationError(ERROR_USER_CANCELED, "Cancelled")
            } else {
                callback.onAuthenticationSucceeded(AuthenticationResult())
            }
        }
    }

    companion object {
        const val ERROR_USER_CANCELED = 10
    }
}
