/*
 * Drives MainActivity under Robolectric: the cold start with splash and WebView setup, opening a
 * page passed in the intent, back-key handling, and the check-in request sent after certain pages
 * finish. Check-in tests start a MockWebServer and point Kmall24ServiceRequester.baseUrl at it.
 * They replay page loads with finishPages, read the recorded request and then wait for the
 * callback's log line, since the reply arrives asynchronously.
 */
package com.evvorio.byapps

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView

import com.evvorio.byapps.SharedPreference.Companion.prefs

import java.time.Duration
import java.util.concurrent.TimeUnit

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy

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
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val shop = "https://www.shop-app.example/"
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Defaults to the launcher intent, which carries no url or isForeground extra.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun webViewOf(activity: MainActivity) = activity.findViewById<WebView>(R.id.webSiteView)

    @Test
    fun coldStartShowsSplashAndOpensShopWithSavedSession() {
        // The saved session must come back as the evvorio_2021_session cookie for the shop
        // address.
        prefs.setString("session", "s3ss")
        val activity = launch()

        // A cold start opens SplashActivity on top of the main activity.
        val splashIntent = shadowOf(activity).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splashIntent.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, splashIntent).setup().get()
        assertFalse(splash.isFinishing)
        // Three seconds covers the splash's 1500 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(splash.isFinishing)

        val webView = webViewOf(activity)
        assertEquals(shop, shadowOf(webView).lastLoadedUrl)
        assertEquals("shop-app-3.0.0-aos", webView.settings.userAgentString)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertEquals("evvorio_2021_session=s3ss", CookieManager.getInstance().getCookie(shop))
    }

    @Test
    fun urlExtraInForegroundOpensThatPageWithoutSplash() {
        // A url extra with isForeground set loads that page and starts no splash.
        val activity = launch(Intent(app, MainActivity::class.java).putExtra("url", shop + "event").putExtra("isForeground", true))

        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(shop + "event", shadowOf(webViewOf(activity)).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInWebViewThenLeaves() {
        val activity = launch()
        val webView = webViewOf(activity)
        // Two history entries, so the first back press has a page to return to.
        shadowOf(webView).pushEntryToHistory(shop)
        shadowOf(webView).pushEntryToHistory(shop + "goods")

        pressBack(activity)
        assertEquals(shop, webView.url)
        assertFalse(activity.isFinishing)
        // The second press finds no earlier page: goBack is not called again and the activity
        // finishes.
        pressBack(activity)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    private fun pressBack(activity: MainActivity) {
        // A press is sent as key down then key up.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    // 웹뷰가 페이지들을 지나 마지막 페이지를 다 불러온 것처럼 재생한다
    private fun finishPages(activity: MainActivity, vararg pages: String) {
        // The client's onPageFinished is called directly with the last page, after the history
        // already holds the earlier ones.
        val webView = webViewOf(activity)
        pages.forEach { shadowOf(webView).pushEntryToHistory(it) }
        webView.loadUrl(pages.last())
        shadowOf(webView).webViewClient.onPageFinished(webView, pages.last())
    }

    /**
     * Replies are served in the order given, one per request; baseUrl is set per test so each
     * check-in reaches this server.
     */
    private fun server(vararg replies: MockResponse) = MockWebServer().apply {
        replies.forEach { enqueue(it) }
        start()
        Kmall24ServiceRequester.baseUrl = url("/").toString()
    }

    private fun awaitLog(text: String) {
        // Polls the app_chk_info log up to 100 times, 50 ms apart (about five seconds), for a line
        // containing text.
        repeat(100) {
            if (ShadowLog.getLogsForTag("app_chk_info").any { text in it.msg }) return
            Thread.sleep(50)
        }
        throw AssertionError("not logged: $text")
    }

    @Test
    fun checkInAfterLoginSendsDeviceDetailsAndPushToken() {
        val server = server(MockResponse().setBody("""{"code":200,"message":"ok"}"""))
        // The token passed to onNewToken comes back as device_token, and the uuid preference comes
        // back as device_id.
        Robolectric.setupService(FirebaseService::class.java).onNewToken("token-1")
        prefs.setString("uuid", "device-1")
        val activity = launch()
        // The _LOGINID cookie supplies login_id, and the session cookie is forwarded as the Cookie
        // header.
        CookieManager.getInstance().setCookie(shop, "_LOGINID=user1")
        CookieManager.getInstance().setCookie(shop, "evvorio_2021_session=s3ss")

        // Finishing mypage right after login triggers the check-in.
        finishPages(activity, shop + "login", shop + "mypage")

        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/app-chk-info", request.requestUrl.encodedPath())
        assertEquals("evvorio_2021_session=s3ss;", request.getHeader("Cookie"))
        assertEquals("shop-app-3.0.0-aos", request.getHeader("User-Agent"))
        // Comparing the whole map also shows that no other query parameters are sent.
        val query = request.requestUrl.let { url -> url.queryParameterNames().associateWith { url.queryParameter(it) } }
        assertEquals(mapOf(
            "login_id" to "user1", "device_id" to "device-1", "device_token" to "token-1",
            "country_code" to app.resources.configuration.locale.country, "os_type" to "aos", "os_version" to "35",
            "pair_key" to "E29FCC114FC592B6CDBFACA2E50D0757248C2A5B50E582B193030E0A381D7BB6"), query)
        // The session cookie is saved to preferences during check-in.
        assertEquals("s3ss", prefs.getString("session", ""))
        awaitLog("code: 200 / message: ok")
        server.shutdown()
    }

    @Test
    fun onlyMainPageOrPageAfterLoginChecksInAndEveryReplyIsHandled() {
        // The first reply has an empty body and is logged as an empty response; the second drops
        // the connection and is logged as a failure.
        val server = server(MockResponse(), MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
        val activity = launch()

        // Moving between goods and cart sends no check-in and leaves the uuid preference empty.
        finishPages(activity, shop + "goods", shop + "cart")
        assertEquals("", prefs.getString("uuid", ""))
        // Finishing the shop root checks in and generates a device id in UUID form.
        finishPages(activity, shop + "cart", shop)
        val deviceId = server.takeRequest(5, TimeUnit.SECONDS)!!.requestUrl.queryParameter("device_id")!!
        assertTrue(deviceId.matches(Regex("[0-9a-f-]{36}")))
        awaitLog("empty response")

        finishPages(activity, shop + "login", shop + "mypage")
        // The later check-in reuses that device id.
        assertEquals(deviceId, server.takeRequest(5, TimeUnit.SECONDS)!!.requestUrl.queryParameter("device_id"))
        awaitLog("failure")
        server.shutdown()
    }
}
