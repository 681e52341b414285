/*
 * Shows the splash layout and closes itself through a Handler post delayed by 1500 ms.
 */
package com.evvorio.byapps

import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Handler() binds to this thread's looper, the main one here.
        val myHandler = Handler()
        myHandler.postDelayed({
            finish()
        }, 1500)
    }
}
