/*
 * Starts the file server after boot, but only when the app already holds all-files storage access.
 */
package com.ralmeria.leahcim.terminal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Environment

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action == Intent.ACTION_BOOT_COMPLETED && Environment.isExternalStorageManager()) {
            FileServerService.start(c)
        }
    }
}
