/*
 * Picks Instagram follow alerts out of posted notifications and forwards each follower's name and
 * scaled avatar to the linked site. It reads the site and key saved by the setup screen and
 * ignores everything until both exist. Sending happens on one worker thread, so events go out one
 * at a time in arrival order.
 */
package com.caldeza.tv

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import org.json.JSONObject

class InstagramNotificationService : NotificationListenerService() {
  private val sender = Executors.newSingleThreadExecutor()

  override fun onNotificationPosted(sbn: StatusBarNotification) {
    // Only Instagram notifications, skipping group summaries
    if (
      sbn.packageName != "com.instagram.android" ||
      sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0
    ) return
    val prefs = getSharedPreferences("instagram_alerts", MODE_PRIVATE)
    val key = prefs.getString("key", null) ?: return
    val site = prefs.getString("site", null) ?: return
    val extras = sbn.notification.extras ?: return
    val title = extras.getCharSequence(Notification.EXTRA_TITLE)
    val text = extras.getCharSequence(Notification.EXTRA_TEXT)
    // Tries the text, then the title, then both joined, since the follower phrase may sit in
    // either field.
    val name = InstagramAlerts.follower(text)
      ?: InstagramAlerts.follower(title)
      ?: InstagramAlerts.follower("${title ?: ""} ${text ?: ""}")
      ?: return
    val largeIcon = sbn.notification.getLargeIcon()
    sender.execute {
      // A missing or non-bitmap icon, or any failure while encoding it, leaves an empty photo
      // instead of dropping the event.
      val photo = runCatching {
        val d = largeIcon?.loadDrawable(this) as? BitmapDrawable ?: return@runCatching ""
        val icon = Bitmap.createScaledBitmap(d.bitmap, 96, 96, true)
        val out = ByteArrayOutputStream()
        icon.compress(Bitmap.CompressFormat.JPEG, 75, out)
        "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
      }.getOrDefault("")
      // The id joins notification key, post time and name, so the same notification reposted later
      // carries a new id.
      val event = JSONObject().put("id", "${sbn.key}:${sbn.postTime}:$name").put("name", name).put("photo", photo)
      // Up to three attempts with a growing pause between them
      repeat(3) { attempt ->
        try {
          InstagramAlerts.request(site, key, event)
          return@execute
        } catch (e: Exception) {
          // Waits 1 s after the first failure and 2 s after the second; a third failure ends the
          // attempts with nothing reported.
          if (attempt < 2) Thread.sleep(1_000L * (attempt + 1))
        }
      }
    }
  }

  override fun onDestroy() {
    sender.shutdown()
    super.onDestroy()
  }
}
