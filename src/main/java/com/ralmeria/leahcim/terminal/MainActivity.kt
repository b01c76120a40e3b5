/*
 * Hosts the Compose UI behind a device-authentication gate. unlocked is Compose state, so changing
 * it swaps LockedScreen for App. onCreate initializes Sessions, asks for notification permission,
 * and either starts the file server or opens the all-files-access settings page. onStart starts
 * the file server again once access exists, relocks after more than 60 seconds away (measured from
 * onStop), and prompts whenever the activity is locked.
 */
package com.ralmeria.leahcim.terminal

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    private var unlocked by mutableStateOf(false)
    /**
     * Set while a prompt is showing, so calls from onStart and from LockedScreen cannot stack a
     * second prompt.
     */
    private var prompting = false
    /**
     * Zero means the activity has not stopped yet, and in that case the timeout check is skipped.
     */
    private var lastLeft = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Sessions.init(this)
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        if (Environment.isExternalStorageManager()) {
            FileServerService.start(this)
        } else {
            // This settings page opens on every create while access is missing; once access has
            // been granted, the check in onStart starts the server when the activity returns.
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            )
        }
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFF6EE7B7),
                    background = Color(0xFF0B0F14),
                    surface = Color(0xFF121821)
                )
            ) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // systemBarsPadding avoids the status bar; imePadding shrinks the window
                    // when the keyboard opens so the top bar / terminal stay on screen.
                    Box(Modifier.systemBarsPadding().imePadding(), contentAlignment = Alignment.TopStart) {
                        if (unlocked) App() else LockedScreen(onUnlock = ::unlock)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (Environment.isExternalStorageManager()) FileServerService.start(this)
        // Re-lock if we've been away more than 60s.
        if (unlocked && System.currentTimeMillis() - lastLeft > 60_000 && lastLeft != 0L) {
            // Example: stopped at 1000 ms and started at 62000 ms gives 61000 > 60000, so it
            // relocks; a gap of exactly 60000 ms stays unlocked.
            unlocked = false
        }
        // This runs on first launch too, since unlocked starts false.
        if (!unlocked) unlock()
    }

    override fun onStop() {
        // Read in onStart to measure how long the activity was away.
        lastLeft = System.currentTimeMillis()
        super.onStop()
    }

    private fun unlock() {
        if (prompting) return
        val auth = BIOMETRIC_STRONG or DEVICE_CREDENTIAL
        // With no enrolled strong biometric or device credential, this returns without prompting,
        // and LockedScreen stays shown.
        if (BiometricManager.from(this).canAuthenticate(auth) != BiometricManager.BIOMETRIC_SUCCESS) {
            return // no usable authenticator on this device
        }
        prompting = true
        BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
                    prompting = false
                    unlocked = true
                }

                override fun onAuthenticationError(code: Int, msg: CharSequence) {
                    // A cancel or error clears the flag so a later call can prompt again, while
                    // unlocked stays false.
                    prompting = false
                }

                // A rejected attempt leaves the prompt open, so prompting stays true until success
                // or error.
                override fun onAuthenticationFailed() {}
            }
        ).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Leahcim Terminal")
                .setSubtitle("Unlock your saved SSH logins")
                .setAllowedAuthenticators(auth)
                .build()
        )
    }
}
