/*
 * Checks how FirebaseService handles data pushes: the notification it posts, the picture style it
 * picks and what tapping it does. push feeds a data map to onMessageReceived and returns the
 * single notification then shown. tap follows that notification's content intent through
 * RedirectActivity, to see whether a running MainActivity loads the page or a new one is started.
 */
package com.evvorio.byapps

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.webkit.WebView

import com.google.firebase.messaging.RemoteMessage

import java.io.File
import java.time.Duration

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseServiceTest {
    private val shop = "https://www.shop-app.example/"
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val service = Robolectric.setupService(FirebaseService::class.java)

    /**
     * Clears earlier notifications first, so the result is the one this push posted, or null when
     * it posted none.
     */
    private fun push(data: Map<String, String>): Notification? {
        manager.cancelAll()
        service.onMessageReceived(RemoteMessage("shop", data))
        return shadowOf(manager).allNotifications.singleOrNull()
    }

    @Test
    fun dataMessageShowsNotificationWithPictureWhenItLoads() {
        val server = MockWebServer()
        // The one queued reply is the launcher PNG, so the image download succeeds and the
        // big-picture style is used.
        server.enqueue(MockResponse().setBody(Buffer().write(File("src/main/res/mipmap-mdpi/ic_launcher.png").readBytes())))

        val shown = push(mapOf("title" to "Sale", "body" to "50% off", "image" to server.url("/sale.png").toString()))!!
        assertEquals("id", shown.channelId)
        assertNotNull(manager.getNotificationChannel("id"))
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("50% off", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(Notification.BigPictureStyle::class.java.name, shown.extras.getString(Notification.EXTRA_TEMPLATE))

        // With the server down the image download fails, and the notification falls back to
        // BigTextStyle.
        server.shutdown()
        val textOnly = push(mapOf("title" to "Sale", "image" to server.url("/sale.png").toString()))!!
        assertEquals(Notification.BigTextStyle::class.java.name, textOnly.extras.getString(Notification.EXTRA_TEMPLATE))
        // A push with no data posts nothing.
        assertNull(push(mapOf()))
    }

    private fun tap(redirectUrl: String?): Intent {
        val tapped = shadowOf(push(listOfNotNull("title" to "Sale", redirectUrl?.let { "redirect_url" to it }).toMap())!!.contentIntent).savedIntent
        assertEquals(RedirectActivity::class.java.name, tapped.component!!.className)
        // A push without redirect_url still carries the extra, as an empty string.
        assertEquals(redirectUrl ?: "", tapped.getStringExtra("redirect_url"))
        Robolectric.buildActivity(RedirectActivity::class.java, tapped).setup()
        // Runs the main-looper tasks due within one second before the caller inspects
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return tapped
    }

    private fun lastLoadedUrl(main: MainActivity) = shadowOf(main.findViewById<WebView>(R.id.webSiteView)).lastLoadedUrl

    @Test
    fun tappedNotificationOpensPageInRunningOrNewMainActivity() {
        val running = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // While MainActivity is running, the tapped intent ends up marked isForeground and the
        // running WebView loads the redirect URL.
        assertEquals(true, tap(shop + "sale").getBooleanExtra("isForeground", false))
        assertEquals(shop + "sale", lastLoadedUrl(running))
        // A tap without a redirect URL leaves the running page as it was.
        tap(null)
        assertEquals(shop + "sale", lastLoadedUrl(running))

        // An empty process list makes the app look not running. Each tap then starts a new
        // MainActivity, which opens the redirect URL, or the shop root when there is none, and
        // shows the splash as on a cold start.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        for ((redirectUrl, page) in listOf(shop + "sale" to shop + "sale", null to shop)) {
            assertNull(tap(redirectUrl).extras!!.get("isForeground"))
            val started = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
            assertEquals(page, lastLoadedUrl(main))
            assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }
}
