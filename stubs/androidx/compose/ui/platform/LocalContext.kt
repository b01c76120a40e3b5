/*
 * Stand-in for Android Compose's LocalContext, which the desktop artifacts lack; the stand-in
 * setContent provides the activity.
 */
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext not provided") }
