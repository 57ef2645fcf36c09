/*
 * Tests the two home-screen widgets against a cofe_shop.db laid out as the app's JavaScript side
 * stores it. MyWidgetProvider shows today's sales, expenses, purchases and budget in the main
 * currency and, when enabled, an extra one. MyBusinessWidgetProvider shows the logged-in business,
 * the days left on its subscription and its status. shop() rebuilds the database for each
 * scenario. The widgets read it when created, on a refresh click or on an ACTION_REFRESH
 * broadcast, and Robolectric's widget shadow gives the inflated views whose text and colours are
 * checked.
 */
package com.telvovex

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.telvovex.widget.MyBusinessWidgetProvider
import com.telvovex.widget.MyWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

  /** A fresh cofe_shop.db holding what the app's JavaScript side would have stored. */
  private fun shop(fill: SQLiteDatabase.() -> Unit) {
    // Deleting first lets every shop call recreate the tables from empty.
    app.deleteDatabase("cofe_shop.db")
    SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("cofe_shop.db").apply { parentFile!!.mkdirs() }, null).use {
      it.execSQL("CREATE TABLE logIn (is_login INTEGER, full_name TEXT, end_date TEXT, status INTEGER)")
      it.execSQL("CREATE TABLE bill (total REAL, is_returned INTEGER, is_delete INTEGER, date TEXT)")
      it.execSQL("CREATE TABLE outbound (price REAL, date TEXT)")
      it.execSQL("CREATE TABLE stock_bill (discount_total REAL, date TEXT)")
      it.execSQL("CREATE TABLE settings (currency_id INTEGER, extra_currency_id INTEGER, show_extra_currency INTEGER)")
      it.execSQL("CREATE TABLE currencies (ID INTEGER, code TEXT, exchange_rate REAL, fix_point INTEGER)")
      // Currency 1 is USD at rate 1 with 2 decimals, and currency 2 is LBP at 89500 with no
      // decimals.
      it.execSQL("INSERT INTO currencies VALUES (?, ?, ?, ?), (?, ?, ?, ?)", arrayOf(1, "USD", 1.0, 2, 2, "LBP", 89500.0, 0))
      it.fill()
    }
  }

  /**
   * Only the second row has is_login 1, so the widget must pick the logged-in user rather than the
   * first row.
   */
  private fun SQLiteDatabase.login(name: String, endDate: String, status: Int) =
    execSQL("INSERT INTO logIn VALUES (0, 'old', '2000-01-01', 0), (1, ?, ?, ?)", arrayOf(name, endDate, status))

  /** Rows dated today (day 0) or earlier, in the device's local time as the widget reads them. */
  private fun SQLiteDatabase.row(table: String, daysAgo: Int, vararg values: Any) = execSQL(
    "INSERT INTO $table VALUES (${values.joinToString("") { "?, " }}datetime('now', 'localtime', ?))",
    arrayOf(*values, "-$daysAgo days"))

  /**
   * The explicit intent reaches only the business provider, and the looper drains so its receiver
   * runs before the view is read.
   */
  private fun refreshBusiness() {
    app.sendBroadcast(Intent(app, MyBusinessWidgetProvider::class.java).setAction(MyBusinessWidgetProvider.ACTION_REFRESH))
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
  private fun View.color(id: Int) = findViewById<TextView>(id)!!.currentTextColor

  @Test fun salesWidgetShowsTodaysFiguresInBothCurrenciesAndOpensTheApp() {
    shop {
      login("Cafe", "2099-01-01", 1)
      execSQL("INSERT INTO settings VALUES (?, ?, ?)", arrayOf(1, 2, 1))
      // Sales add up to 30 + 20 - 10 = 40, because the returned bill is subtracted. The deleted
      // bill of 100 and yesterday's bill of 50 are left out.
      row("bill", 0, 30, 0, 0); row("bill", 0, 20, 0, 0); row("bill", 0, 10, 1, 0)
      row("bill", 0, 100, 0, 1); row("bill", 1, 50, 0, 0)
      row("outbound", 0, 5); row("outbound", 0, 7); row("outbound", 1, 100)
      row("stock_bill", 0, 10); row("stock_bill", 0, 3)
    }
    val view = widgets.getViewFor(widgets.createWidget(MyWidgetProvider::class.java, R.layout.widget_layout))
    // Expenses are 5 + 7 = 12 and purchases 10 + 3 = 13, so the budget is 40 - 12 - 13 = 15. Each
    // figure is also shown times 89500, for example 40 gives 3,580,000.
    assertEquals(listOf("40 $", "3,580,000 ل.ل.", "12 $", "1,074,000 ل.ل.", "13 $", "1,163,500 ل.ل.", "15 $", "1,342,500 ل.ل."),
      listOf(R.id.widget_sales, R.id.widget_sales_usd, R.id.widget_expenses, R.id.widget_expenses_usd,
        R.id.widget_purchases, R.id.widget_purchases_usd, R.id.widget_budget, R.id.widget_budget_usd).map { view.text(it) })
    // A budget that is not negative is shown in green.
    assertEquals(Color.parseColor("#16A34A"), view.color(R.id.widget_budget_usd))
    // Only the fixed prefix is checked, since the time after it varies.
    assertEquals(true, view.text(R.id.widget_date).startsWith("آخر تحديث · "))

    // Tapping the widget starts MainActivity.
    view.findViewById<View>(R.id.widget_root)!!.performClick()
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
  }

  @Test fun salesWidgetRefreshShowsANegativeBudgetInRedAndHidesTheExtraCurrency() {
    // show_extra_currency is 0, so the extra-currency fields stay empty. An empty shop shows 0 in
    // sales.
    shop { login("Cafe", "2099-01-01", 1); execSQL("INSERT INTO settings VALUES (?, ?, ?)", arrayOf(1, 2, 0)) }
    val id = widgets.createWidget(MyWidgetProvider::class.java, R.layout.widget_layout)
    assertEquals("0 $", widgets.getViewFor(id).text(R.id.widget_sales))

    shop {
      login("Cafe", "2099-01-01", 1); execSQL("INSERT INTO settings VALUES (?, ?, ?)", arrayOf(1, 2, 0))
      // 1234.5 - 2000 gives a budget of -765.5, shown in red.
      row("bill", 0, 1234.5, 0, 0); row("outbound", 0, 2000)
    }
    val deviceLocale = Locale.getDefault()
    Locale.setDefault(Locale("ar"))  // Arabic digits and decimal mark on the device
    try {
      widgets.getViewFor(id).findViewById<View>(R.id.widget_refresh)!!.performClick()
      shadowOf(Looper.getMainLooper()).idle()
    } finally { Locale.setDefault(deviceLocale) }
    val view = widgets.getViewFor(id)
    // Even under an Arabic default locale, the figures keep Latin digits and comma grouping, and
    // the trailing zero is trimmed from 1,234.5.
    assertEquals(listOf("1,234.5 $", "", "-765.5 $", ""),
      listOf(R.id.widget_sales, R.id.widget_sales_usd, R.id.widget_budget, R.id.widget_budget_usd).map { view.text(it) })
    assertEquals(Color.parseColor("#DC2626"), view.color(R.id.widget_budget))
  }

  @Test fun salesWidgetAsksToLogInWithoutALoggedInUser() {
    // Without a logIn row, sales shows the login prompt, the extra field stays empty, and expenses
    // and budget show ---.
    shop { execSQL("INSERT INTO settings VALUES (?, ?, ?)", arrayOf(1, 2, 1)); row("bill", 0, 30, 0, 0) }
    val view = widgets.getViewFor(widgets.createWidget(MyWidgetProvider::class.java, R.layout.widget_layout))
    assertEquals(listOf("الرجاء تسجيل الدخول", "", "---", "---"),
      listOf(R.id.widget_sales, R.id.widget_sales_usd, R.id.widget_expenses, R.id.widget_budget).map { view.text(it) })
  }

  /**
   * The extra hour keeps the whole-day count from dropping below the given number of days while
   * the widget reads the date.
   */
  private fun inDays(days: Int) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    .format(Date(System.currentTimeMillis() + days * 86_400_000L + 3_600_000L))

  @Test fun businessWidgetShowsNameDaysLeftEndDateAndStatusAndOpensTheApp() {
    shop { login("Blue Cup", inDays(10), 1) }
    val view = widgets.getViewFor(widgets.createWidget(MyBusinessWidgetProvider::class.java, R.layout.widget_business_layout))
    val endDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() + 10 * 86_400_000L + 3_600_000L))
    // Status 1 gives the active label, and the end date is reshown as dd/MM/yyyy.
    assertEquals(listOf("Blue Cup", "10", endDate, "مفعل"),
      listOf(R.id.widget_business_name, R.id.widget_days_left, R.id.widget_end_date, R.id.widget_status).map { view.text(it) })
    // Ten days left is shown in amber.
    assertEquals(Color.parseColor("#FBBF24"), view.color(R.id.widget_days_left))

    view.findViewById<View>(R.id.widget_business_root)!!.performClick()
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
  }

  @Test fun businessWidgetColoursTheDaysLeftByHowSoonTheSubscriptionEnds() {
    val id = widgets.createWidget(MyBusinessWidgetProvider::class.java, R.layout.widget_business_layout)
    // A date in the past shows the expired text in red. Day 0 shows the today text and 3 shows the
    // number, both in orange. 15 shows in amber and 40 in #1191B1. Status 0 gives the inactive
    // label each time.
    for ((days, shown, colour) in listOf(
        Triple(-3, "انتهت", "#EF4444"), Triple(0, "اليوم", "#F97316"), Triple(3, "3", "#F97316"),
        Triple(15, "15", "#FBBF24"), Triple(40, "40", "#1191B1"))) {
      shop { login("Blue Cup", inDays(days), 0) }
      refreshBusiness()
      val view = widgets.getViewFor(id)
      assertEquals(shown, view.text(R.id.widget_days_left))
      assertEquals(Color.parseColor(colour), view.color(R.id.widget_days_left))
      assertEquals("غير مفعل", view.text(R.id.widget_status))
    }
    // An empty logIn table shows ! and the not-registered status.
    shop { }
    refreshBusiness()
    assertEquals(listOf("!", "غير مسجل"), listOf(R.id.widget_days_left, R.id.widget_status).map { widgets.getViewFor(id).text(it) })
  }
}
