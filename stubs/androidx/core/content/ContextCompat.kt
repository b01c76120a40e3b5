/*
 * Stand-in for androidx.core.content.ContextCompat: only getMainExecutor, which the platform has.
 */
package androidx.core.content

import android.content.Context
import java.util.concurrent.Executor

object ContextCompat {
    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}
