/*
 * Stand-in for androidx.activity.compose.setContent: composes the activity's content into a
 * Compose desktop ImageComposeScene the size of a phone screen (1080 x 2000 px at density 2.75),
 * with LocalContext set to the activity and effects running on the main looper. A run renders and
 * presses the screen through [composeScene]; the scene closes when the activity is destroyed.
 */
package androidx.activity.compose

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers

private val scenes = WeakHashMap<Activity, ImageComposeScene>()

/** The scene that [setContent] composed this activity's content into. */
val Activity.composeScene: ImageComposeScene? get() = scenes[this]

fun Activity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    scenes.remove(this)?.close()
    scenes[this] = ImageComposeScene(1080, 2000, Density(2.75f), Dispatchers.Main) {
        CompositionLocalProvider(LocalContext provides this) { content() }
    }
    val activity = this
    application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityDestroyed(a: Activity) {
            if (a !== activity) return
            scenes.remove(a)?.close()
            application.unregisterActivityLifecycleCallbacks(this)
        }
        override fun onActivityCreated(a: Activity, b: Bundle?) {}
        override fun onActivityStarted(a: Activity) {}
        override fun onActivityResumed(a: Activity) {}
        override fun onActivityPaused(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
    })
}
