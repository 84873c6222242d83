/*
 * Builds the Retrofit service for the HTTP API from an OkHttp client and a kotlinx JSON converter.
 * The client runs DynamicUrlAndAuthInterceptor, built from the given SessionPreferences, and logs
 * full bodies. Each create call builds a new client, and all calls share the one Json
 * configuration.
 */
package ru.briderix.tsd.data.net

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import ru.briderix.tsd.data.prefs.SessionPreferences

object ApiClient {
    /**
     * Lenient decoding: unknown keys are skipped, and a null or unknown enum value falls back to
     * the property default. Null fields are left out when encoding.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
        encodeDefaults = true
        explicitNulls = false
    }

    fun create(sessionPreferences: SessionPreferences): RevizorApiService {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }
        // OkHttp runs interceptors in the order they are added, so the log shows each request
        // after DynamicUrlAndAuthInterceptor has handled it.
        val client = OkHttpClient.Builder()
            .addInterceptor(DynamicUrlAndAuthInterceptor(sessionPreferences))
            .addInterceptor(logging)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        val contentType = "application/json".toMediaType()
        val retrofit = Retrofit.Builder()
            .baseUrl("http://127.0.0.1:3080")
            .client(client)
            .addConverterFactory(json.asConverterFactory(contentType))
            .build()
        return retrofit.create(RevizorApiService::class.java)
    }
}
