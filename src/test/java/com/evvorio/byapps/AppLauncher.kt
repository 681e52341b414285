/*
 * Launches the app's launcher activity, then builds the activity it started on top. It runs the
 * main looper three seconds ahead and prints which activities were stacked, whether the top one is
 * finishing and the URL the WebView last loaded. main runs this one test through JUnitCore and
 * exits with 0 on success or 1 otherwise.
 */
package com.evvorio.byapps

import android.app.Activity
import android.os.Looper
import android.webkit.WebView

import java.time.Duration

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Starts the app as a user does, with Robolectric as its Android host: `mvn -q test-compile exec:java`
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = start(launch.component!!.className, launch)
        // The intent the launcher activity started during its setup, which is then built as the
        // top activity.
        val onTop = shadowOf(main).nextStartedActivity
        val splash = start(onTop.component!!.className, onTop)
        println("on top: ${splash.javaClass.simpleName} over ${main.javaClass.simpleName}")
        // Advances the paused clock past the splash's 1500 ms delay so its finish runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        println("splash closed: ${splash.isFinishing}")
        println("web page: ${shadowOf(main.findViewById<WebView>(R.id.webSiteView)).lastLoadedUrl}")
    }

    private fun start(className: String, intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(className).asSubclass(Activity::class.java), intent).setup().get()

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code lets a shell or build step tell a failed start from a good one.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
