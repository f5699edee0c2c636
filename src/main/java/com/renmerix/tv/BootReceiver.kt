/*
 * Starts SplashActivity after the device boots, but only when the saved auto-start setting is on.
 * The standard boot action and two quick-boot actions all trigger it; any other or null action
 * does nothing.
 */
package com.renmerix.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renmerix.tv.utils.SessionManager

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON" -> {
                val sessionManager = SessionManager(context)
                if (sessionManager.getAutoStart()) {
                    val i = Intent(context, SplashActivity::class.java).apply {
                        // A receiver's context is not an activity, so NEW_TASK is needed to start
                        // an activity from here.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                    context.startActivity(i)
                }
            }
        }
    }
}
