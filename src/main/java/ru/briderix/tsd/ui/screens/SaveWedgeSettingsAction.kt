/*
 * Saves the new wedge settings to session preferences, then applies them to the running key
 * interceptor, and only then flags the save as successful.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.runtime.MutableState

import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.core.scanner.WedgeSettings

internal suspend fun saveWedgeSettingsAction(
    app: TsdApplication,
    newSettings: WedgeSettings,
    savedSuccess: MutableState<Boolean>
) {
    app.sessionPreferences.saveWedgeSettings(newSettings)
    app.keyInterceptor.settings = newSettings
    // This line runs only after the suspending save returns, so if the save throws, the success
    // flag stays untouched.
    setSavedSuccess(savedSuccess = savedSuccess, value = true)
}
