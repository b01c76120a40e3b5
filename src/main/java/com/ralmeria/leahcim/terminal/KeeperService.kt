/*
 * Runs a foreground service with an ongoing low-importance notification and holds a partial wake
 * lock until the service is destroyed. The companion sync starts the service while the open count
 * is positive and stops it at zero, which leads to onDestroy releasing the lock.
 */
package com.ralmeria.leahcim.terminal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager

/**
 * Keeps the process alive (foreground notification + partial wake lock) while SSH sessions
 * are open.
 */
class KeeperService : Service() {
    private var wake: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists has no effect, so repeating this on every start
        // command does nothing extra.
        nm.createNotificationChannel(
            NotificationChannel("sessions", "Open sessions", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(this, "sessions")
            .setSmallIcon(android.R.drawable.ic_menu_manage)
            .setContentTitle("Leahcim Terminal")
            .setContentText("SSH sessions are open")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // startForeground must follow startForegroundService promptly; reusing the same id means
        // repeated starts update one notification.
        startForeground(77, n)
        // The null check stops repeated start commands from acquiring a second lock, and with
        // reference counting off, a single release frees it.
        if (wake == null) {
            wake = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "leahcimterminal:ssh")
                .apply { setReferenceCounted(false); acquire() }
        }
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY
    }

    override fun onDestroy() {
        // A failure while releasing is swallowed so that super.onDestroy still runs.
        runCatching { wake?.release() }
        super.onDestroy()
    }

    companion object {
        /** Start the keeper while sessions are live; stop it once the last one closes. */
        fun sync(context: Context, openCount: Int) {
            val intent = Intent(context, KeeperService::class.java)
            if (openCount > 0) context.startForegroundService(intent)
            else context.stopService(intent)
        }
    }
}
