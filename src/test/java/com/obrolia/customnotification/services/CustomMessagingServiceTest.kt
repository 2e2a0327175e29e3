/*
 * Robolectric tests feed CustomMessagingService a fixed push payload and inspect the notifications
 * it posts. Each call to push clears existing notifications, sends the payload without the dropped
 * keys, runs the main looper and returns what was posted. One test checks the channel, small icon,
 * tap intent, texts and images. The other checks which payloads, installed-package states and
 * preference flags stop a post.
 */
package com.obrolia.customnotification.services

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.obrolia.customnotification.R
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomMessagingServiceTest {
  /**
   * JUnit builds a new test instance for each test, so each test gets its own created service.
   */
  private val service = Robolectric.buildService(CustomMessagingService::class.java).create().get()
  private val manager = service.getSystemService(NotificationManager::class.java)!!
  private val appUrl = "https://play.google.com/store/apps/details?id=com.example.app"

  private val picture = File(service.cacheDir, "picture.png").apply {
    outputStream().use {
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }
  }

  /**
   * Clearing first means the returned list holds only this push's notifications, and idling the
   * looper runs any posting that was queued on the main thread.
   */
  private fun push(vararg drop: String, longDesc: String = "Long"): List<Notification> {
    manager.cancelAll()
    val data = mapOf(
      "icon" to "file://$picture", "title" to "Sale", "short_desc" to "Short",
      "long_desc" to longDesc, "feature" to "file://$picture", "app_url" to appUrl
    )
    service.onMessageReceived(RemoteMessage(data - drop))
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(manager).allNotifications
  }

  private fun View.text(id: Int) = findViewById<TextView>(id)!!.text

  private fun View.hasPicture(id: Int) = findViewById<ImageView>(id)!!.drawable != null

  @Test
  fun pushPostsNotificationWithPictures() {
    val notification = push().single()
    assertEquals("Sale", notification.channelId)
    assertEquals(R.drawable.ad, notification.smallIcon.resId)
    assertEquals(appUrl, shadowOf(notification.contentIntent).savedIntent.dataString)
    val parent = FrameLayout(service)
    var view = notification.contentView.apply(service, parent)
    assertEquals("Sale", view.text(R.id.tv_title))
    assertEquals("Short", view.text(R.id.tv_short_desc))
    assertEquals("Long", view.text(R.id.tv_long_desc))
    // The images load asynchronously, so each of up to 50 rounds sleeps 20 ms, advances the looper
    // 250 ms and reapplies the RemoteViews.
    for (i in 1..50) {
      if (view.hasPicture(R.id.iv_icon) && view.hasPicture(R.id.iv_feature)) return
      Thread.sleep(20)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
      view = notification.contentView.apply(service, parent)
    }
    fail("pictures not loaded")
  }

  @Test
  fun rulesDecideWhetherToPost() {
    // A payload without "feature" posts nothing.
    assertEquals(0, push("feature").size)
    // A disabled install of the package named in app_url still posts, but once it is enabled
    // nothing is posted.
    val app = ApplicationInfo().apply { packageName = "com.example.app"; enabled = false }
    val packages = shadowOf(service.packageManager)
    packages.installPackage(PackageInfo().apply { packageName = app.packageName; applicationInfo = app })
    assertEquals(1, push().size)
    app.enabled = true
    assertEquals(0, push().size)
    // Removing the package keeps it from affecting the checks below.
    packages.deletePackage(app.packageName)

    // An empty long description hides its view.
    val view = push(longDesc = "").single().contentView.apply(service, FrameLayout(service))
    assertEquals(View.GONE, view.findViewById<View>(R.id.tv_long_desc)!!.visibility)

    // commit writes synchronously to the same file Prefs reads, so the next push sees is_premium
    // as true and posts nothing.
    service.getSharedPreferences(service.packageName, 0).edit().putBoolean("is_premium", true).commit()
    assertEquals(0, push().size)
  }
}
