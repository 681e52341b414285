package com.evvorio.byapps

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.WebView

import com.evvorio.byapps.SharedPreference.Companion.prefs

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val shop = "https://www.shop-app.example/"
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun webViewOf(activity: MainActivity) = activity.findViewById<WebView>(R.id.webSiteView)

    @Test
    fun coldStartShowsSplashAndOpensShopWithSavedSession() {
        prefs.setString("session", "s3ss")
        val activity = launch()

        val splashIntent = shadowOf(activity).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splashIntent.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, splashIntent).setup().get()
        assertFalse(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(splash.isFinishing)

        val webView = webViewOf(activity)
        assertEquals(shop, shadowOf(webView).lastLoadedUrl)
        assertEquals("shop-app-3.0.0-aos", webView.settings.userAgentString)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals("evvorio_2021_session=s3ss", CookieManager.getInstance().getCookie(shop))
    }

    @Test
    fun urlExtraInForegroundOpensThatPageWithoutSplash() {
        val activity = launch(Intent(app, MainActivity::class.java).putExtra("url", shop + "event").putExtra("isForeground", true))

        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(shop + "event", shadowOf(webViewOf(activity)).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInWebViewThenLeaves() {
        val activity = launch()
        val webView = webViewOf(activity)
        shadowOf(webView).pushEntryToHistory(shop)
        shadowOf(webView).pushEntryToHistory(shop + "goods")

        pressBack(activity)
        assertEquals(shop, webView.url)
        assertFalse(activity.isFinishing)
        pressBack(activity)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    private fun pressBack(activity: MainActivity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }
}
