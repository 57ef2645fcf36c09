/*
 * A foreground service that, when started while the app is in the background, waits for React
 * Native's context and then emits an "ExportEvent" to JavaScript so the export work runs there.
 * Each start shows a notification stamped with the current time and promotes the service to the
 * foreground. If the app's own process is found in the foreground, the service tears itself down
 * instead. The event is sent from a Runnable that re-posts itself every second until the React
 * context exists.
 */
package com.telvovex

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BackgroundExportService : Service() {

    private val CHANNEL_ID = "BackgroundExportChannel"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()

        // The start time in 12-hour form with an AM/PM marker, so 21:05 becomes "09:05 PM", with
        // the marker following the default locale.
        val closedAt = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date())

        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("تصدير البيانات")
            .setContentText("لقد أغلقت التطبيق في: $closedAt")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

        // Runs before the foreground check, because a service started through
        // startForegroundService must call startForeground promptly even if it stops right after.
        startForeground(1, notification)

        if (isAppInForeground()) {
            Log.d("ExportService", "🟢 App is in foreground — stopping service")
            // Drops the notification together with foreground status. START_NOT_STICKY keeps the
            // system from recreating the service.
            stopForeground(true)
            stopSelf()
            return START_NOT_STICKY
        }

        Log.d("ExportService", "🌙 App is in background — proceeding with export")

        // Requires the application class to implement ReactApplication; otherwise this cast
        // throws.
        val reactInstanceManager = (applicationContext as ReactApplication)
            .reactNativeHost.reactInstanceManager

        val emitEvent = object : Runnable {
            override fun run() {
                val reactContext: ReactContext? = reactInstanceManager.currentReactContext
                if (reactContext != null) {
                    val params = Arguments.createMap().apply {
                        putString("event", "background_work")
                    }

                    reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit("ExportEvent", params)

                    Log.d("ExportService", "📤 JS event emitted successfully")
                } else {
                    Log.w("ExportService", "⌛ ReactContext not ready, retrying...")
                    // Re-posts this same Runnable one second later, with no retry limit, until the
                    // context appears.
                    Handler().postDelayed(this, 1000)
                }
            }
        }

        // The Handler binds to the thread running onStartCommand, which is the main thread, so the
        // first attempt and every retry run there.
        Handler().postDelayed(emitEvent, 1000)
        // START_STICKY asks the system to restart the service after it is killed, which runs
        // onStartCommand again.
        return START_STICKY
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26. Creating a channel with an ID that already exists does
        // not duplicate it, so calling this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Export Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }
    }

    private fun isAppInForeground(): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as background.
        val appProcesses = activityManager.runningAppProcesses ?: return false
        val packageName = applicationContext.packageName

        // Only a process whose name equals the package name and whose importance is
        // IMPORTANCE_FOREGROUND counts; processes with other names are ignored.
        for (appProcess in appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                appProcess.processName == packageName
            ) {
                return true
            }
        }
        return false
    }
}
