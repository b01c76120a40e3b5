/*
 * Stand-in for Android Compose's AndroidView: makes the view with the activity as its context and
 * adds it to the activity's window, as Android's host does inside its ComposeView, and removes it
 * when it leaves composition. The modifier is not applied: the desktop host lays out no views.
 */
package androidx.compose.ui.viewinterop

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    DisposableEffect(view) {
        (context as Activity).addContentView(view, ViewGroup.LayoutParams(1, 1))
        onDispose { (view.parent as? ViewGroup)?.removeView(view) }
    }
}
