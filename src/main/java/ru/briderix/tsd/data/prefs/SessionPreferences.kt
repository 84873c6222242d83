/*
 * Keeps the login session and the wedge scanner settings in one Preferences DataStore named
 * "session_prefs", and exposes each as a flow that rebuilds a snapshot whenever the store changes.
 * Reads go through sessionFlow or wedgeSettingsFlow, and getSession takes a one-off snapshot of
 * the session. Writes run as edit transactions: saveSession overwrites every session key,
 * updateTokens and savePendingTicket change only their own keys, and clearSession removes a
 * subset. Keys that were never stored map to empty strings or fixed defaults, so readers never get
 * null.
 */
package ru.briderix.tsd.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import ru.briderix.tsd.core.scanner.WedgeSettings

// Хранилище сессии и настроек сканера
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session_prefs")

class SessionPreferences(private val context: Context) {
    // A missing string key becomes "" and a missing free-scan flag becomes true, so an empty store
    // yields a SessionState with blank fields and freeScan enabled.
    val sessionFlow: Flow<SessionState> = context.dataStore.data.map { prefs ->
        SessionState(
            baseUrl = prefs[KEY_BASE_URL].orEmpty(),
            accessToken = prefs[KEY_ACCESS_TOKEN].orEmpty(),
            refreshToken = prefs[KEY_REFRESH_TOKEN].orEmpty(),
            sessionId = prefs[KEY_SESSION_ID].orEmpty(),
            deviceId = prefs[KEY_DEVICE_ID].orEmpty(),
            siteId = prefs[KEY_SITE_ID].orEmpty(),
            role = prefs[KEY_ROLE].orEmpty(),
            userName = prefs[KEY_USER_NAME].orEmpty(),
            accessExpiresAt = prefs[KEY_ACCESS_EXPIRES_AT].orEmpty(),
            pendingTicket = prefs[KEY_PENDING_TICKET].orEmpty(),
            siteName = prefs[KEY_SITE_NAME].orEmpty(),
            freeScan = prefs[KEY_FREE_SCAN] ?: true,
        )
    }

    // first() suspends until the store emits its current value and then stops collecting, so later
    // edits do not change the returned object.
    suspend fun getSession(): SessionState = sessionFlow.first()

    suspend fun updateTokens(access: String, refresh: String) {
        // Both tokens are written in a single edit, so a reader never sees a new access token
        // paired with an old refresh token.
        context.dataStore.edit { prefs ->
            prefs[KEY_ACCESS_TOKEN] = access
            prefs[KEY_REFRESH_TOKEN] = refresh
        }
    }

    // Writes all twelve keys, empty strings included; a stored "" reads back the same as an absent
    // key.
    suspend fun saveSession(state: SessionState) {
        context.dataStore.edit { prefs ->
            prefs[KEY_BASE_URL] = state.baseUrl
            prefs[KEY_ACCESS_TOKEN] = state.accessToken
            prefs[KEY_REFRESH_TOKEN] = state.refreshToken
            prefs[KEY_SESSION_ID] = state.sessionId
            prefs[KEY_DEVICE_ID] = state.deviceId
            prefs[KEY_SITE_ID] = state.siteId
            prefs[KEY_ROLE] = state.role
            prefs[KEY_USER_NAME] = state.userName
            prefs[KEY_ACCESS_EXPIRES_AT] = state.accessExpiresAt
            prefs[KEY_PENDING_TICKET] = state.pendingTicket
            prefs[KEY_SITE_NAME] = state.siteName
            prefs[KEY_FREE_SCAN] = state.freeScan
        }
    }

    // Only the pending ticket changes, and every other session field keeps its stored value.
    suspend fun savePendingTicket(ticket: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_PENDING_TICKET] = ticket
        }
    }

    // Base URL, device id, site id, access expiry, the free-scan flag and the wedge settings are
    // kept, so after a logout sessionFlow shows blank credentials but the same server and device
    // binding.
    suspend fun clearSession() {
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_ACCESS_TOKEN)
            prefs.remove(KEY_REFRESH_TOKEN)
            prefs.remove(KEY_SESSION_ID)
            prefs.remove(KEY_PENDING_TICKET)
            prefs.remove(KEY_USER_NAME)
            prefs.remove(KEY_ROLE)
            prefs.remove(KEY_SITE_NAME)
        }
    }

    // These key names are the identifiers stored on disk, so renaming one leaves the earlier saved
    // value unread.
    companion object {
        private val KEY_BASE_URL = stringPreferencesKey("base_url")
        private val KEY_ACCESS_TOKEN = stringPreferencesKey("access_token")
        private val KEY_REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        private val KEY_SESSION_ID = stringPreferencesKey("session_id")
        private val KEY_DEVICE_ID = stringPreferencesKey("device_id")
        private val KEY_SITE_ID = stringPreferencesKey("site_id")
        private val KEY_ROLE = stringPreferencesKey("role")
        private val KEY_USER_NAME = stringPreferencesKey("user_name")
        private val KEY_ACCESS_EXPIRES_AT = stringPreferencesKey("access_expires_at")
        private val KEY_PENDING_TICKET = stringPreferencesKey("pending_ticket")
        private val KEY_SITE_NAME = stringPreferencesKey("site_name")
        private val KEY_FREE_SCAN = booleanPreferencesKey("free_scan")

        // ---- Настройки wedge-сканера ----
        private val KEY_WEDGE_GAP = longPreferencesKey("wedge_gap")
        private val KEY_WEDGE_PREFIX = stringPreferencesKey("wedge_prefix")
        private val KEY_WEDGE_SUFFIX = stringPreferencesKey("wedge_suffix")
    }

    // Flow с текущими настройками
    val wedgeSettingsFlow: Flow<WedgeSettings> = context.dataStore.data.map { prefs ->
        WedgeSettings(
            maxGapMs = prefs[KEY_WEDGE_GAP] ?: 35L,
            prefix = prefs[KEY_WEDGE_PREFIX] ?: "",
            suffix = prefs[KEY_WEDGE_SUFFIX] ?: "\n"
        )
    }

    // Сохранение настроек
    suspend fun saveWedgeSettings(settings: WedgeSettings) {
        // After this edit wedgeSettingsFlow emits these values in place of its defaults of a 35 ms
        // gap, an empty prefix and a newline suffix.
        context.dataStore.edit { prefs ->
            prefs[KEY_WEDGE_GAP] = settings.maxGapMs
            prefs[KEY_WEDGE_PREFIX] = settings.prefix
            prefs[KEY_WEDGE_SUFFIX] = settings.suffix
        }
    }
}
