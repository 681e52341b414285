@file:JvmName("FirebaseServiceKt")

package com.evvorio.byapps

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

fun getBitmapFromURL(src: String?): Bitmap? {
    var bitmap: Bitmap? = null

    bitmap = try {
        val url: URL? = URL(src)
        val connection: HttpURLConnection = (url?.openConnection() as HttpURLConnection)
        connection.doInput = true
        connection.connect()
        val input: InputStream = connection.inputStream
        try { input.use { BitmapFactory.decodeStream(it) } } finally { connection.disconnect() }
    } catch (e: IOException) {
        Log.d("bitmapUrl", e.toString())
        null
    }

    return bitmap
}
