/*
 * Keeps every home-screen instance of this widget showing today's sales, expenses, purchases and
 * net budget, read straight from the app's SQLite file. A system update or a tap on the refresh
 * button both lead to updateAllWidgets. It first checks for a logged-in row, then either fills
 * placeholders or runs the finance and currency queries and formats each amount. Every query
 * helper opens its own read-only connection, reads one row, closes it, and turns any failure into
 * a default value instead of an exception. Amounts are converted by the chosen currency's exchange
 * rate and shown in a main currency, with an optional second currency beside them.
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
import android.widget.RemoteViews
import com.telvovex.R
import java.util.Locale

/**
 * Holds no fields of its own, so each refresh reads everything from the database again.
 */
class MyWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * resolveDatabasePath locates this file, and every query opens it read-only, so the widget
         * never writes to it.
         */
        private const val DB_NAME           = "cofe_shop.db"
        /**
         * Custom action carried by the refresh button's intent; onReceive matches it exactly.
         */
        const val ACTION_REFRESH            = "com.telvovex.widget.ACTION_REFRESH"
    }

    /**
     * The given ids are ignored because updateAllWidgets looks up all instances itself, so one
     * call redraws every instance with the same data.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        updateAllWidgets(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class still handles the standard widget broadcasts, such as routing updates to
        // onUpdate, before the custom action is checked.
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH) {
            updateAllWidgets(context)
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  Main update logic
    // ══════════════════════════════════════════════════════════════
    private fun updateAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Ids come from this provider's own component, so only instances of this widget are
        // redrawn.
        val widgetIds        = appWidgetManager.getAppWidgetIds(
            ComponentName(context, MyWidgetProvider::class.java)
        )

        // Checked once per refresh, before the loop; a missing file, table or row all read as
        // logged out.
        val isLoggedIn = checkIsLoggedIn(context)

        for (widgetId in widgetIds) {
            // Each widget gets a fresh RemoteViews, and every text it shows is set below, so no
            // value from an earlier state carries over.
            val views = RemoteViews(context.packageName, R.layout.widget_layout)

            if (!isLoggedIn) {
                // The logged-out state blanks the date and second-currency lines, shows a fixed
                // message in the sales slot and dashes elsewhere, all in a neutral gray.
                views.setTextViewText(R.id.widget_date,      "")
                views.setTextViewText(R.id.widget_sales,     "الرجاء تسجيل الدخول")
                views.setTextViewText(R.id.widget_sales_usd, "")
                views.setTextViewText(R.id.widget_expenses,  "---")
                views.setTextViewText(R.id.widget_expenses_usd, "")
                views.setTextViewText(R.id.widget_purchases, "---")
                views.setTextViewText(R.id.widget_purchases_usd, "")
                views.setTextViewText(R.id.widget_budget,    "---")
                views.setTextViewText(R.id.widget_budget_usd, "")
                views.setTextColor(R.id.widget_sales,    android.graphics.Color.parseColor("#94A3B8"))
                views.setTextColor(R.id.widget_budget,   android.graphics.Color.parseColor("#94A3B8"))
                views.setTextColor(R.id.widget_budget_usd, android.graphics.Color.parseColor("#94A3B8"))
            } else {
                // ── Fetch finance values from SQLite ──────────
                val dailySales      = getDailySales(context)
                // These queries run inside the loop, so each widget instance opens the database
                // again for every value.
                val dailyExpenses   = getDailyExpenses(context)
                val dailyPurchases  = getDailyPurchases(context)
                val formattedNow    = getFormattedNow()
                // Example: sales 50, expenses 20 and purchases 40 give −10, which turns the budget
                // red below.
                val netBudget       = dailySales - (dailyExpenses + dailyPurchases)

                // ── Fetch currencies & show_extra_currency flag ──
                val mainCurrency    = getMainCurrency(context)
                // Either currency may be null when settings has no matching row; a null main
                // currency formats as plain "0.00", and a null extra currency leaves the second
                // lines empty.
                val extraCurrency   = getExtraCurrency(context)
                // Defaults to true, so second lines appear whenever an extra currency exists,
                // unless settings stores a value other than 1.
                val showExtra       = getShowExtraCurrency(context)

                // ── Update labels ────────────────────────────
                views.setTextViewText(R.id.widget_date, "آخر تحديث · $formattedNow")

                views.setTextViewText(R.id.widget_sales,      formatNumber(dailySales,     mainCurrency))
                // Each second-currency line is filled only when the flag is set and the extra
                // currency was found; otherwise it is cleared.
                views.setTextViewText(R.id.widget_sales_usd,  if (showExtra && extraCurrency != null) formatNumber(dailySales,     extraCurrency) else "")

                views.setTextViewText(R.id.widget_expenses,   formatNumber(dailyExpenses,  mainCurrency))
                views.setTextViewText(R.id.widget_expenses_usd, if (showExtra && extraCurrency != null) formatNumber(dailyExpenses, extraCurrency) else "")

                views.setTextViewText(R.id.widget_purchases,  formatNumber(dailyPurchases, mainCurrency))
                views.setTextViewText(R.id.widget_purchases_usd, if (showExtra && extraCurrency != null) formatNumber(dailyPurchases, extraCurrency) else "")

                views.setTextViewText(R.id.widget_budget,     formatNumber(netBudget,      mainCurrency))
                views.setTextViewText(R.id.widget_budget_usd, if (showExtra && extraCurrency != null) formatNumber(netBudget,      extraCurrency) else "")

                // Green when zero or positive, red when negative
                val budgetColor = if (netBudget >= 0)
                    android.graphics.Color.parseColor("#16A34A")   // green
                else
                    android.graphics.Color.parseColor("#DC2626")   // red

                // Both budget lines share one color, chosen from the sign of the unconverted net
                // value.
                views.setTextColor(R.id.widget_budget,     budgetColor)
                views.setTextColor(R.id.widget_budget_usd, budgetColor)
            }

            // ── Refresh button ────────────────────────────────
            val refreshIntent = Intent(context, MyWidgetProvider::class.java).apply {
                action = ACTION_REFRESH
            }
            // Explicit broadcast to this class with the refresh action. Request code 1001 with
            // FLAG_UPDATE_CURRENT makes all instances share one PendingIntent, and FLAG_IMMUTABLE
            // keeps its intent from being filled in by the sender.
            val refreshPending = PendingIntent.getBroadcast(
                context, 1001, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_refresh, refreshPending)

            // ── Open app on card tap ──────────────────────────
            val openAppIntent = Intent(context, Class.forName("com.telvovex.MainActivity")).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Tapping the root opens the main activity, looked up by class name at runtime, in a
            // new task and clears activities above it. Request code 1002 keeps this PendingIntent
            // apart from the refresh one.
            val openAppPending = PendingIntent.getActivity(
                context, 1002, openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, openAppPending)

            // Pushes the finished views; none of the changes above are visible until this call.
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  Auth check
    // ══════════════════════════════════════════════════════════════
    private fun checkIsLoggedIn(context: Context): Boolean {
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        return try {
            db = SQLiteDatabase.openDatabase(resolveDatabasePath(context), null, SQLiteDatabase.OPEN_READONLY)
            cursor = db.rawQuery("SELECT * FROM logIn WHERE is_login = 1 LIMIT 1;", null)
            // True only when a row with is_login = 1 exists; LIMIT 1 means at most one row is
            // read.
            cursor?.moveToFirst() == true && cursor.count > 0
        } catch (e: Exception) {
            e.printStackTrace()
            false
        } finally { cursor?.close(); db?.close() }
    }

    // ══════════════════════════════════════════════════════════════
    //  Number formatter  →  "9.6 $"  or  "118,500 ل.ل."
    // ══════════════════════════════════════════════════════════════
    data class CurrencyInfo(val code: String, val exchangeRate: Double, val fixPoint: Int)

    /**
     * Multiplies by exchangeRate, rounds to fixPoint decimals, inserts thousands commas, drops
     * trailing zeros and appends the symbol. Example: 1234.5 at rate 1 and fixPoint 2 gives
     * "1234.50", then "1,234.5 $".
     */
    private fun formatNumber(value: Double, currency: CurrencyInfo?): String {
        if (currency == null) return "0.00"
        val converted = value * currency.exchangeRate
        val decimals  = currency.fixPoint
        /**
         * Rounding happens here, before separators are added, so commas are placed on the rounded
         * digits. Locale.US keeps Latin digits and a dot as the decimal mark in every device locale.
         */
        val raw       = "%.${decimals}f".format(Locale.US, converted)
        val intPart   = raw.substringBefore(".")
        val decPart   = if (raw.contains(".")) raw.substringAfter(".") else ""
        val negative  = intPart.startsWith("-")
        /**
         * The sign is stripped so it isn't grouped as a digit. For −118500, "118500" reverses to
         * "005811", chunks and rejoins as "005,811", reverses back to "118,500", then becomes
         * "-118,500".
         */
        val digits    = if (negative) intPart.removePrefix("-") else intPart
        val withComma = digits.reversed().chunked(3).joinToString(",").reversed()
        val signed    = if (negative) "-$withComma" else withComma
        /**
         * With fixPoint 0 decPart is empty. A fraction made only of zeros disappears entirely, so
         * 9.60 shows as "9.6".
         */
        val cleanDec  = decPart.trimEnd('0')
        val full      = if (cleanDec.isEmpty()) signed else "$signed.$cleanDec"
        return full + currencySymbol(currency.code)
    }

    /**
     * Case-insensitive. Every symbol starts with a space so it sits apart from the number, and
     * unknown codes are shown as the code itself.
     */
    private fun currencySymbol(code: String): String = when (code.uppercase()) {
        "USD" -> " $"
        "LBP" -> " ل.ل."
        "SAR" -> " ر.س"
        "KWD" -> " د.ك"
        else  -> " $code"
    }

    // ══════════════════════════════════════════════════════════════
    //  Currency fetchers
    // ══════════════════════════════════════════════════════════════

    private fun getMainCurrency(context: Context): CurrencyInfo? = queryCurrency(context, """
        SELECT c.code, c.exchange_rate, c.fix_point
        FROM currencies c
        INNER JOIN settings s ON s.currency_id = c.ID
        LIMIT 1;
    """.trimIndent())

    /**
     * Same shape as the main-currency query but joined on extra_currency_id; returns null when the
     * setting has no matching currency.
     */
    private fun getExtraCurrency(context: Context): CurrencyInfo? = queryCurrency(context, """
        SELECT c.code, c.exchange_rate, c.fix_point
        FROM currencies c
        INNER JOIN settings s ON s.extra_currency_id = c.ID
        LIMIT 1;
    """.trimIndent())

    private fun getShowExtraCurrency(context: Context): Boolean {
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        return try {
            db = SQLiteDatabase.openDatabase(resolveDatabasePath(context), null, SQLiteDatabase.OPEN_READONLY)
            cursor = db.rawQuery("SELECT show_extra_currency FROM settings LIMIT 1;", null)
            // A missing settings row, or any error, counts as showing the extra currency.
            if (cursor?.moveToFirst() == true) cursor.getInt(0) == 1 else true
        } catch (e: Exception) {
            e.printStackTrace()
            true
        } finally { cursor?.close(); db?.close() }
    }

    private fun queryCurrency(context: Context, sql: String): CurrencyInfo? {
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        return try {
            db = SQLiteDatabase.openDatabase(resolveDatabasePath(context), null, SQLiteDatabase.OPEN_READONLY)
            cursor = db.rawQuery(sql, null)
            // Only the first row is read and a null code falls back to "USD".
            // getColumnIndexOrThrow turns a missing column into an exception, which the catch
            // turns into null.
            if (cursor?.moveToFirst() == true) {
                CurrencyInfo(
                    code         = cursor.getString(cursor.getColumnIndexOrThrow("code"))          ?: "USD",
                    exchangeRate = cursor.getDouble(cursor.getColumnIndexOrThrow("exchange_rate")),
                    fixPoint     = cursor.getInt(cursor.getColumnIndexOrThrow("fix_point"))
                )
            } else null
        } catch (e: Exception) {
            e.printStackTrace(); null
        } finally { cursor?.close(); db?.close() }
    }

    // ══════════════════════════════════════════════════════════════
    //  Finance queries
    // ══════════════════════════════════════════════════════════════

    private fun getDailySales(context: Context): Double = querySingleDouble(context, """
        SELECT 
            (
                COALESCE(SUM(CASE WHEN is_returned = 0 THEN total ELSE 0 END), 0) 
                - COALESCE(SUM(CASE WHEN is_returned = 1 THEN total ELSE 0 END), 0)
            ) AS TotalDailySales
        FROM bill
        WHERE date(date) = date('now', 'localtime')
          AND is_delete = 0;
    """.trimIndent(), "TotalDailySales")

    /**
     * SUM over no rows yields NULL, which querySingleDouble reads as 0.0. Sales, by contrast,
     * subtracts returned bill totals from unreturned ones and skips deleted bills: bills of 30 and
     * 20 kept, plus 10 returned, give 40.
     */
    private fun getDailyExpenses(context: Context): Double = querySingleDouble(context, """
        SELECT SUM(price) AS DailyExpenses
        FROM outbound
        WHERE date(date) = date('now', 'localtime');
    """.trimIndent(), "DailyExpenses")

    /**
     * Purchases use the discounted total of today's stock bills. Rows match by calendar day in
     * device local time, so the date column must hold a value SQLite's date() can parse.
     */
    private fun getDailyPurchases(context: Context): Double = querySingleDouble(context, """
        SELECT SUM(discount_total) AS DailyPurchases
        FROM stock_bill
        WHERE date(date) = date('now', 'localtime');
    """.trimIndent(), "DailyPurchases")

    // ══════════════════════════════════════════════════════════════
    //  Helpers
    // ══════════════════════════════════════════════════════════════
    private fun querySingleDouble(context: Context, sql: String, columnName: String): Double {
        // Shared by the three finance queries, it reads the named column of the first row. A
        // missing column, a NULL value, an empty result or any exception all yield 0.0.
        var db: SQLiteDatabase? = null
        var cursor: Cursor?     = null
        return try {
            db = SQLiteDatabase.openDatabase(resolveDatabasePath(context), null, SQLiteDatabase.OPEN_READONLY)
            cursor = db.rawQuery(sql, null)
            if (cursor?.moveToFirst() == true) {
                val idx = cursor.getColumnIndex(columnName)
                // getColumnIndex returns -1 instead of throwing when the alias is absent.
                if (idx != -1 && !cursor.isNull(idx)) cursor.getDouble(idx) else 0.0
            } else 0.0
        } catch (e: Exception) {
            e.printStackTrace(); 0.0
        } finally { cursor?.close(); db?.close() }
    }

    /**
     * Prefers the platform database directory, then a fixed path under /data/data for the package.
     * If neither exists, the first path is still returned, so the read-only open fails and callers
     * fall back to their defaults.
     */
    private fun resolveDatabasePath(context: Context): String {
        val primary = context.getDatabasePath(DB_NAME)
        if (primary.exists()) return primary.absolutePath
        val fallback = java.io.File("/data/data/${context.packageName}/databases/$DB_NAME")
        if (fallback.exists()) return fallback.absolutePath
        return primary.absolutePath
    }

    /**
     * Uses a 12-hour clock with an AM/PM marker, such as "02:05 PM", from the device's current
     * time and locale.
     */
    private fun getFormattedNow(): String =
        android.text.format.DateFormat.format("hh:mm a", java.util.Date()).toString()
}
