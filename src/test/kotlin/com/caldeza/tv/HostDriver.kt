/*
 * Host driver for the README's start command, not a test: launches the manifest's launcher
 * activity, creates its notification listener and runs the steps in -Dsteps (README).
 */
package com.caldeza.tv

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.Process
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostDriver {
  /**
   * Steps come from the "steps" system property; when it is absent the run prints only the screen
   * line and the closing service line.
   */
  @Test fun run() = drive(System.getProperty("steps", "")).forEach(::println)

  // Also used by the tests
  fun drive(steps: String): List<String> {
    val out = mutableListOf<String>()
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // The activity class is read from the package's launch intent, and setup() takes it through
    // creation and resume so its views exist before they are looked up.
    val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
    // single() needs exactly one service in the package answering the notification listener
    // action; none or several throws.
    val listener = app.packageManager.queryIntentServices(Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.packageName), 0).single()
    val service = Robolectric.buildService(Class.forName(listener.serviceInfo.name).asSubclass(NotificationListenerService::class.java)).create()
    // The form's controls are taken from the first child of the first child of the content frame,
    // so that layout nesting must hold.
    val box = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
    val views = (0 until box.childCount).map(box::getChildAt)
    // The first two EditTexts in layout order become site and key; fewer than two throws.
    val (site, key) = views.filterIsInstance<EditText>()
    // Exact class comparison skips Buttons and EditTexts, which subclass TextView, so status is
    // the last plain TextView.
    val status = views.filter { it.javaClass == TextView::class.java }.last() as TextView
    out += "screen: " + views.joinToString(" | ") { (it as TextView).text }
    // Steps are separated by ";" and blank ones are dropped, so n counts only the kept steps and
    // becomes the posted notification's id.
    steps.split(";").filter { it.isNotBlank() }.forEachIndexed { n, step ->
      val (verb, arg) = step.split("=", limit = 2)
      when (verb) {
        "site" -> site.setText(arg)
        "key" -> key.setText(arg)
        "tap" -> views.filterIsInstance<Button>().single { it.text == arg }.performClick()
        "post" -> {
          // The argument reads package|title|text with an optional fourth part, and only the exact
          // word "summary" makes a group summary, e.g. "com.instagram.android|Instagram|ana seguiu
          // você|summary".
          val part = arg.split("|")
          val icon = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
          val shown = Notification.Builder(app, "alerts").setContentTitle(part[1]).setContentText(part[2]).setLargeIcon(icon)
            .setGroup("alerts").setGroupSummary(part.getOrNull(3) == "summary").build()
          // The notification goes straight to the created service's onNotificationPosted, with
          // part[0] as both package names, uid and pid 0 and no tag.
          service.get().onNotificationPosted(StatusBarNotification(part[0], part[0], n, null, 0, 0, shown, Process.myUserHandle(), null, System.currentTimeMillis()))
        }
      }
      // Each step waits while any Button is disabled, running queued main-looper work every 20 ms,
      // and moves on only once every Button is enabled again.
      while (views.any { it is Button && !it.isEnabled }) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
      out += "$step -> status: ${status.text}"
      // nextStartedActivity removes the intent it returns, so each started activity is reported
      // once, under the step that started it.
      shadowOf(activity).nextStartedActivity?.let { out += "  started ${it.action}" }
    }
    // The private "sender" field is read by reflection before destroy, and it must hold an
    // ExecutorService or the cast fails.
    val sender = service.get().javaClass.getDeclaredField("sender").apply { isAccessible = true }.get(service.get()) as ExecutorService
    service.destroy()
    // awaitTermination gives true only if the executor has terminated within 60 seconds, which
    // needs it to have been shut down.
    out += "service stopped; its sends finished: ${sender.awaitTermination(60, TimeUnit.SECONDS)}"
    return out
  }
}
