/*
 * Points each outgoing request at the scheme, host and port of the stored session's base URL while
 * keeping its path and query. It also adds a bearer token in the x-authorization header, except on
 * sync-connect calls. On a 401 with a stored refresh token, it gets new tokens through a
 * mutex-guarded refresh call, closes the failed response and retries once with the new access
 * token. Both the base URL and the tokens come from the session preferences, and the refresh
 * writes new tokens back there.
 */
package ru.briderix.tsd.data.net

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import ru.briderix.tsd.data.prefs.SessionPreferences
import ru.briderix.tsd.data.prefs.SessionState
import java.util.concurrent.TimeUnit

class DynamicUrlAndAuthInterceptor(
    private val sessionPreferences: SessionPreferences,
) : Interceptor {
    private val refreshMutex = Mutex()

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val session = runBlocking { sessionPreferences.getSession() }
        val baseUrl = session.baseUrl.trim().removeSuffix("/")

        val urlWithHost = originalRequest.url.newBuilder().apply {
            // An empty or unparsable base URL leaves the request's own host in place.
            if (baseUrl.isNotEmpty()) {
                val parsed = baseUrl.toHttpUrlOrNull()
                if (parsed != null) {
                    scheme(parsed.scheme)
                    host(parsed.host)
                    port(parsed.port)
                }
            }
        }.build()

        val requestBuilder = originalRequest.newBuilder().url(urlWithHost)
        if (session.accessToken.isNotEmpty() && !originalRequest.url.encodedPath.contains("/api/sync/connect")) {
            requestBuilder.header("x-authorization", "Bearer ${session.accessToken}")
        }

        val response = chain.proceed(requestBuilder.build())
        // Responses other than 401, or a session with no refresh token, pass straight through.
        if (response.code != 401 || session.refreshToken.isEmpty()) return response

        // Without new tokens the caller gets the 401 as it came, still open.
        val refreshed = runBlocking { newTokens(session, baseUrl) } ?: return response
        // The failed response is closed to release it before the retry goes through the same
        // chain.
        response.close()
        val retryRequest = originalRequest.newBuilder()
            .url(urlWithHost)
            .header("x-authorization", "Bearer ${refreshed.first}")
            .build()
        return chain.proceed(retryRequest)
    }

    private suspend fun newTokens(session: SessionState, baseUrl: String): Pair<String, String>? {
        // Concurrent 401s queue here, and each later waiter sees changed tokens and reuses them
        // instead of refreshing again.
        refreshMutex.withLock {
            // Another request may already have refreshed the tokens while we waited for the lock
            val latest = sessionPreferences.getSession()
            if (latest.accessToken != session.accessToken) {
                return latest.accessToken to latest.refreshToken
            }

            return try {
                // This separate client carries no interceptors, so the refresh call never passes
                // back through this one.
                val refreshClient = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build()
                val requestBody = json.encodeToString(RefreshRequest.serializer(), RefreshRequest(latest.refreshToken))
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
                val call = refreshClient.newCall(
                    Request.Builder()
                        .url("$baseUrl/api/auth/refresh")
                        .post(requestBody)
                        .build()
                )
                val response = call.execute()
                if (!response.isSuccessful) {
                    response.close()
                    return null
                }

                val raw = response.body?.string().orEmpty()
                val parsed = json.decodeFromString(ApiResponse.serializer(RefreshData.serializer()), raw)
                val data = parsed.data
                // A nonzero code or missing data counts as failure and leaves the stored tokens
                // unchanged.
                if (parsed.code != 0 || data == null) return null

                sessionPreferences.updateTokens(data.access, data.refresh)
                data.access to data.refresh
            } catch (e: Exception) {
                null
            }
        }
    }
}
