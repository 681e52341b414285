/*
 * Creates the app-wide PreferenceUtil as prefs in Application.onCreate, before activities or
 * services start.
 */
package com.evvorio.byapps

import android.app.Application

class SharedPreference : Application() {

    override fun onCreate() {
        prefs = PreferenceUtil(applicationContext)
        super.onCreate()
    }

    companion object {
        lateinit var prefs: PreferenceUtil
    }
}
