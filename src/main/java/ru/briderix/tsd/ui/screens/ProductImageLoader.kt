/*
 * Downloads an image over HTTP, decodes it with BitmapFactory and hands the result to Compose
 * through three caller-owned states. Success sets only bitmap; a non-2xx status, empty body,
 * undecodable bytes or any exception sets isError instead.
 */
package ru.briderix.tsd.ui.screens

import android.graphics.BitmapFactory

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun loadProductImage(
    url: String,
    bitmap: MutableState<ImageBitmap?>,
    isLoading: MutableState<Boolean>,
    isError: MutableState<Boolean>,
) {
    try {
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val body = response.body?.bytes()
            if (body != null) {
                val bmp = BitmapFactory.decodeByteArray(body, 0, body.size)
                if (bmp != null) {
                    bitmap.value = bmp.asImageBitmap()
                    isLoading.value = false
                    // The finally block still runs after this return, so isLoading ends false on
                    // every path.
                    return
                }
            }
        }
        response.close()
        isError.value = true
    } catch (e: Exception) {
        isError.value = true
    } finally {
        isLoading.value = false
    }
}
