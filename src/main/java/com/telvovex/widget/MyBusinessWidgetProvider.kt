/*
 * Draws a home screen widget with the logged-in account's name, the days until its end_date, that
 * date reformatted, and an active or inactive label. The data is read straight from the app's
 * SQLite file. System updates and ACTION_REFRESH broadcasts both lead to updateAllWidgets, which
 * reads the database once and builds a RemoteViews for every placed instance. checkIsLoggedIn and
 * getBusinessInfo each open their own read-only connection at resolveDatabasePath and close it in
 * finally. A failure in either is logged and shows the placeholder view. calculateDaysLeft and
 * formatDate parse end_date with the same ordered list of patterns.
 */
package com.telvovex.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.widget.RemoteViews
import com.telvovex.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class MyBusinessWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Custom action, handled only in onReceive. A broadcast with this action delivered to the
         * provider forces a redraw.
         */
        const val ACTION_REFRESH = "com.telvovex.widget.business.ACTION_REFRESH"
        /**
         * The file name given to getDatabasePath and used in the fallback path of
         * resolveDatabasePath.
         */
        private const val DB_NAME = "cofe_shop.db"
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Every instance of this provider is redrawn, not only the ids passed in.
        updateAllWidgets(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super still dispatches the standard widget actions, such as routing updates to onUpdate,
        // before the custom action is checked.
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH) {
            updateAllWidgets(context)
        }
    }

    private fun updateAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, MyBusinessWidgetProvider::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

        // Both queries run once per refresh, and their results are shared by all widget instances.
        val isLoggedIn = checkIsLoggedIn(context)
        // The two queries are separate. If the second returns null while logged in, the
        // placeholder branch is still used.
        val businessInfo = if (isLoggedIn) getBusinessInfo(context) else null

        for (widgetId in appWidgetIds) {
            val rv = RemoteViews(context.packageName, R.layout.widget_business_layout)

            if (isLoggedIn && businessInfo != null) {
                val daysLeft = calculateDaysLeft(businessInfo.endDate)
                val formattedDate = formatDate(businessInfo.endDate)

                rv.setTextViewText(R.id.widget_business_name, businessInfo.fullName)
                
                // Format days based on context
                val daysText = when {
                    // Days are rounded down. Example: an end 10 hours in the past gives
                    // -36,000,000 ms, which is -1 day, so it shows the expired label.
                    daysLeft < 0L -> "انتهت"
                    daysLeft == 0L -> "اليوم"
                    else -> daysLeft.toString()
                }
                
                rv.setTextViewText(R.id.widget_days_left, daysText)
                
                // Thresholds: below 0 is red, 0 to 5 orange, 6 to 15 amber, and above that blue.
                // Example: 12 days is amber.
                val daysColor = when {
                    daysLeft < 0L -> Color.parseColor("#EF4444") // Red
                    daysLeft <= 5L -> Color.parseColor("#F97316") // Orange
                    daysLeft <= 15L -> Color.parseColor("#FBBF24") // Amber
                    else -> Color.parseColor("#1191B1") // Accent Blue
                }
                rv.setTextColor(R.id.widget_days_left, daysColor)
                
                rv.setTextViewText(R.id.widget_end_date, formattedDate)
                
                // Only status 1 gets the active label. Any other value gets the inactive one.
                val statusText = if (businessInfo.status == 1) "مفعل" else "غير مفعل"
                rv.setTextViewText(R.id.widget_status, statusText)
            } else {
                // The placeholder covers both a logged-out user and a failed or empty business
                // query.
                rv.setTextViewText(R.id.widget_business_name, "POExpress")
                rv.setTextViewText(R.id.widget_days_left, "!")
                rv.setTextColor(R.id.widget_days_left, Color.parseColor("#94A3B8"))
                rv.setTextViewText(R.id.widget_end_date, "الرجاء تسجيل الدخول")
                rv.setTextViewText(R.id.widget_status, "غير مسجل")
            }

            // The activity class is looked up by name at run time. A missing class throws here,
            // and nothing in this method catches it.
            val launchIntent = Intent(context, Class.forName("com.telvovex.MainActivity")).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // A fixed request code with FLAG_UPDATE_CURRENT means every instance shares one
            // PendingIntent to the same launch intent.
            val pendingIntent = PendingIntent.getActivity(
                context,
                2001,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            rv.setOnClickPendingIntent(R.id.widget_business_root, pendingIntent)

            appWidgetManager.updateAppWidget(widgetId, rv)
        }
    }

    private fun checkIsLoggedIn(context: Context): Boolean {
        var cursor: Cursor? = null
        var db: SQLiteDatabase? = null
        var isLoggedIn = false
        try {
            val dbPath = resolveDatabasePath(context)
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
            
            // Any row with is_login = 1 counts as logged in. Its columns are never read.
            val query = "SELECT * FROM logIn WHERE is_login = 1 LIMIT 1;"
            cursor = db.rawQuery(query, null)
            // moveToFirst succeeding already implies at least one row.
            if (cursor.moveToFirst() && cursor.count > 0) {
                isLoggedIn = true
            }
        } catch (e: Exception) {
            // Errors such as a missing file or a missing table leave isLoggedIn false, so the
            // placeholder is shown.
            e.printStackTrace()
        } finally {
            cursor?.close()
            db?.close()
        }
        return isLoggedIn
    }

    private fun getBusinessInfo(context: Context): BusinessInfo? {
        var cursor: Cursor? = null
        var db: SQLiteDatabase? = null
        var info: BusinessInfo? = null
        try {
            val dbPath = resolveDatabasePath(context)
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
            
            val query = "SELECT full_name, end_date, status FROM logIn WHERE is_login = 1 LIMIT 1;"
            cursor = db.rawQuery(query, null)
            
            // With no matching row, info stays null.
            if (cursor.moveToFirst()) {
                // A null column becomes an empty string. An empty end_date then matches no
                // pattern, giving 0 days and a blank date.
                val fullName = cursor.getString(cursor.getColumnIndexOrThrow("full_name")) ?: ""
                val endDate = cursor.getString(cursor.getColumnIndexOrThrow("end_date")) ?: ""
                // getColumnIndexOrThrow throws if a column is absent. The catch below then returns
                // null.
                val status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
                info = BusinessInfo(fullName, endDate, status)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
            db?.close()
        }
        return info
    }

    data class BusinessInfo(val fullName: String, val endDate: String, val status: Int)

    private fun calculateDaysLeft(endDateStr: String): Long {
        try {
            // Longer patterns must come first: parse reads only a prefix, so "yyyy-MM-dd" placed
            // first would match a timestamp and drop its time part.
            val formats = listOf(
                "yyyy-MM-dd HH:mm:ss Z",
                "yyyy-MM-dd HH:mm:ssZ",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd"
            )
            var date: Date? = null
            for (format in formats) {
                try {
                    // Patterns without Z are read in the device's default time zone.
                    val sdf = SimpleDateFormat(format, Locale.getDefault())
                    date = sdf.parse(endDateStr)
                    // A failed parse throws ParseException rather than returning null, so the
                    // catch below moves on to the next pattern.
                    if (date != null) break
                } catch (e: Exception) {
                    continue
                }
            }
            // An unparseable date gives 0, which shows the zero-day label in orange.
            if (date == null) return 0L
            
            val now = System.currentTimeMillis()
            val diff = date.time - now
            // Rounded down: 36 hours left is 1 day, 23 hours left is 0 days, and an end passed
            // 5 hours ago is -1 day.
            return Math.floorDiv(diff, TimeUnit.DAYS.toMillis(1))
        } catch (e: Exception) {
            e.printStackTrace()
            return 0L
        }
    }

    private fun formatDate(endDateStr: String): String {
        try {
            val formats = listOf(
                "yyyy-MM-dd HH:mm:ss Z",
                "yyyy-MM-dd HH:mm:ssZ",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd"
            )
            var date: Date? = null
            for (format in formats) {
                try {
                    val sdf = SimpleDateFormat(format, Locale.getDefault())
                    date = sdf.parse(endDateStr)
                    if (date != null) break
                } catch (e: Exception) {
                    continue
                }
            }
            // An unparseable value is shown exactly as stored.
            if (date == null) return endDateStr
            // Output is day/month/year, for example 05/03 followed by the year.
            val sdfOut = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            return sdfOut.format(date)
        } catch (e: Exception) {
            return endDateStr
        }
    }

    /**
     * يحل مسار الـ DB
     * المسار الاحتياطي: /data/data/<package>/databases/cofe_shop.db
     */
    private fun resolveDatabasePath(context: Context): String {
        // الطريقة الصحيحة في Android
        val primary = context.getDatabasePath(DB_NAME) // returns /data/data/<pkg>/databases/<DB_NAME>
        // The standard databases directory of the app is preferred when the file exists there.
        if (primary.exists()) return primary.absolutePath

        // Fallback: في حالة كان مختلفاً قليلاً
        val fallback = File("/data/data/${context.packageName}/databases/$DB_NAME")
        // The literal /data/data location is tried only when the standard path has no file.
        if (fallback.exists()) return fallback.absolutePath

        // If neither file exists, the standard path is returned anyway. Opening it read-only then
        // fails, and the callers treat that as logged out.
        return primary.absolutePath
    }
}
