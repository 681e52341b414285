/*
 * Downloads an image and decodes it to a Bitmap, returning null instead of throwing when the
 * address is malformed, such as an empty string, or the request fails.
 */
@file:JvmName("FirebaseServiceKt")

package com.evvorio.byapps

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

fun getBitmapFromURL(src: String?): Bitmap? {
    return try {
        val url = URL(src)
        val connection = url.openConnection() as HttpURLConnection
        connection.doInput = true
        connection.connect()
        // use closes the stream and finally releases the connection even if decoding throws.
        try { connection.inputStream.use { BitmapFactory.decodeStream(it) } } finally { connection.disconnect() }
    } catch (e: IOException) {
        Log.d("bitmapUrl", e.toString())
        null
    }
}
