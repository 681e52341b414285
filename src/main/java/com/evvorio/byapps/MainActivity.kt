/*
 * Shows the shop website in a WebView and reports device details after login. onCreate sets the
 * saved session cookie, loads the intent's URL or baseUrl, and shows SplashActivity unless a
 * notification tap arrived while the app was in front. After each page load the WebView's cookies
 * are cached; arriving from the login page or on baseUrl triggers requestAPI. While resumed, a
 * receiver loads URLs from REFRESH_WEBVIEW broadcasts sent by RedirectActivity.
 */
package com.evvorio.byapps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.evvorio.byapps.SharedPreference.Companion.prefs

import java.security.MessageDigest
import java.util.UUID

class MainActivity : AppCompatActivity() {
    var baseUrl = "https://www.shop-app.example/"
    var cookies = ""
    private val user_agent = "shop-app-3.0.0-aos"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // A launch without the extra, such as from the launcher, defaults to false and shows the
        // splash screen above this activity.
        val isForeground: Boolean = intent.getBooleanExtra("isForeground", false)
        if(!isForeground) {
            val intent = Intent(this, SplashActivity::class.java)
            startActivity(intent)
        }

        val webView = findViewById<WebView>(R.id.webSiteView)
        val url = intent.getStringExtra("url").takeUnless { it.isNullOrEmpty() } ?: baseUrl

        val webViewClient = object: WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                cookies = CookieManager.getInstance().getCookie(view.url) ?: ""
                Log.d("web_cookie", "cookies updated")

                val backForwardList = view.copyBackForwardList()
                var currentIndex = backForwardList.currentIndex
                // Looks one history entry back to tell whether the user came from the login page;
                // previousUrl stays empty when no item is returned.
                val previousItem = backForwardList.getItemAtIndex(currentIndex - 1)
                var previousUrl: String? = ""
                if (previousItem != null) {
                    previousUrl = previousItem.url
                }

                Log.d("response_myPage", view.url.toString())
                // 로그인 페이지에서 넘어왔거나 메인 페이지인 경우 앱 정보 전송
                if (previousUrl != null && previousUrl.contains(baseUrl + "login") || view.url == baseUrl) {
                    Log.d("response_filter_myPage", view.url.toString())
                    requestAPI()
                }
            }
        }

        // Set before the first load so the site sees the session saved by requestAPI; on first run
        // the value is empty.
        CookieManager.getInstance().setCookie(baseUrl, "evvorio_2021_session=${prefs.getString("session", "")};")
        webView.webViewClient = webViewClient
        webView.webChromeClient = WebChromeClient()

        webView.settings.apply {
            useWideViewPort = true                 // wide viewport 설정
            setSupportZoom(true)                   // 줌 설정
            builtInZoomControls = true             // 줌 확대/축소 버튼 설정
            domStorageEnabled = true               // 로컬 저장소 허용 여부
            loadsImagesAutomatically = true        // 이미지 리소스를 자동으로 로드
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW // https 페이지의 http 리소스 차단

            javaScriptEnabled = true   // 웹뷰 자바스크립트 실행 허용
            userAgentString = user_agent
        }

        Log.d("defaultload", baseUrl)
        webView.loadUrl(url)
    }

    override fun onResume() {
        super.onResume()
        val mIntentFilter = IntentFilter("REFRESH_WEBVIEW")
        // Paired with onPause, so broadcasts are only handled while resumed; RECEIVER_NOT_EXPORTED
        // limits them to senders in this app.
        ContextCompat.registerReceiver(this, activityReceiver, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(activityReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        val webView = findViewById<WebView>(R.id.webSiteView)
        webView.stopLoading()
        // Detaching the WebView before destroy() follows Android's required order for releasing
        // it.
        val vg = webView.parent as ViewGroup
        vg.removeView(webView)
        webView.destroy()
    }

    private val activityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val bundle = intent?.getBundleExtra("bundle")
            val url = bundle?.getString("url").toString()
            Log.d("myload", url)
            if(url != "") {
                findViewById<WebView>(R.id.webSiteView).loadUrl(url)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val webView = findViewById<WebView>(R.id.webSiteView)
        // Back steps through web history first and only leaves the activity when none remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    private fun getDeviceUuid(): String? {
        // A random UUID is generated on first use and stored, so the same device id is sent on
        // every later request.
        var deviceUuid = prefs.getString("uuid", "")
        if (deviceUuid == "") {
            deviceUuid = UUID.randomUUID().toString()
            prefs.setString("uuid", deviceUuid)
        }
        return deviceUuid
    }

    private fun getCountryCode(): String? {
        return resources.configuration.locale.country
    }

    private fun getOSVersion(): String? {
        return Build.VERSION.SDK_INT.toString()
    }

    private fun getFCMToken(): String? {
        return prefs.getString("fcm_token", "")
    }

    /**
     * SHA-256 over login id, a fixed salt and device id, returned as 64 uppercase hex characters.
     */
    private fun getPairKey(login_id: String, device_id: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest((login_id + "PAIR_KEY_SALT" + device_id).toByteArray())
        val hexArray = "0123456789ABCDEF"
        val hexChars = StringBuilder(bytes.size * 2)

        for (i in bytes.indices) {
            val v = bytes[i].toInt()
            // Bytes are signed, so the shifted value is masked: 0xAB becomes -85, shr 4 gives -6,
            // and 0x0F gives 10, 'A'; the low nibble 11 gives 'B'.
            hexChars.append(hexArray[v shr 4 and 0x0F])
            hexChars.append(hexArray[v and 0x0F])
        }

        return hexChars.toString()
    }

    /**
     * Splits the cached header on "; " and returns the text after the first '=' of the first pair
     * containing name, or "" if none does.
     */
    private fun getCookie(name: String): String {
        val cookieArray = cookies.split("; ").toTypedArray()

        for (i in cookieArray.indices) {
            if (cookieArray[i].contains(name)) {
                return cookieArray[i].split('=')[1]
            }
        }

        return ""
    }

    private fun requestAPI() {
        // Saved first so both the Cookie header below and the next onCreate use the current
        // session.
        prefs.setString("session", getCookie("evvorio_2021_session"))
        Log.d("session", "session saved")
        Kmall24ServiceRequester.getAppCheckInfo(
            "evvorio_2021_session=${prefs.getString("session", "")};",
            user_agent,
            getCookie("_LOGINID"),
            getDeviceUuid() ?: "",
            getFCMToken() ?: "",
            getCountryCode() ?: "",
            "aos",
            getOSVersion() ?: "",
            getPairKey(getCookie("_LOGINID"), getDeviceUuid()?: "")
        )
        Log.d("params", "user_agent: $user_agent /  login_id: ${getCookie("_LOGINID")} / device_id: ${getDeviceUuid()} / country_code: ${getCountryCode()} / os_type: aos / os_version:` ${getOSVersion()}")
    }
}
