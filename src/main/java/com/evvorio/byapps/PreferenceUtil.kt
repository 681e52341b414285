/*
 * Wraps one private SharedPreferences file with string accessors; apply writes to disk
 * asynchronously while reads see the new value at once.
 */
package com.evvorio.byapps

import android.content.Context
import android.content.SharedPreferences

class PreferenceUtil(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(FILE_KEY, Context.MODE_PRIVATE)

    fun getString(key: String, defValue: String): String {
        return prefs.getString(key, defValue).toString()
    }

    fun setString(key:String, str: String) {
        prefs.edit().putString(key, str).apply()
    }

    companion object {
        const val FILE_KEY = "prefs_name"
    }
}
