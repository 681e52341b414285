/*
 * Routes a tapped notification's redirect URL to the web view, then finishes. With the app in
 * front it broadcasts the URL to the running MainActivity; otherwise it starts MainActivity with
 * the URL and isForeground false, so the splash screen shows first.
 */
package com.evvorio.byapps

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

class RedirectActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redirect)

        Log.d("intent", "start Redirect Activity")
        val url = intent.getStringExtra("redirect_url").toString()
        Log.d("intent", "url: $url")
        val isForeground: Boolean = intent.getBooleanExtra("isForeground", false)
        Log.d("isForeground", isForeground.toString())

        if(isForeground) {
            val intent = Intent()
            val bundle = Bundle()
            bundle.putString("url", url)

            intent.putExtra("bundle", bundle)
            intent.action = "REFRESH_WEBVIEW"
            // Keeps the broadcast inside the app, matching MainActivity's non-exported receiver.
            intent.setPackage(packageName)
            val myHandler = Handler()
            // Broadcast and finish run after 400 ms on the main thread's looper.
            myHandler.postDelayed({
                sendBroadcast(intent)
                finish()
            }, 400)
        } else {
            val intent = Intent(this, MainActivity::class.java).apply {
                putExtra("isForeground", isForeground)
                putExtra("url", url)
            }
            startActivity(intent)
            finish()
        }
    }
}
