package ru.briderix.tsd.data.prefs

/**
 * Every field has a default, so SessionState() holds no tokens; unset values are empty strings,
 * never null.
 */
data class SessionState(
    val baseUrl: String = "https://demo.inventory.example",
    val accessToken: String = "",
    val refreshToken: String = "",
    val sessionId: String = "",
    val deviceId: String = "",
    val siteId: String = "",
    val role: String = "",
    val userName: String = "",
    /** Время истечения access-токена. */
    val accessExpiresAt: String = "",
    /** Временный тикет промежуточного шага входа. */
    val pendingTicket: String = "",
    val siteName: String = "",
    /** Свободный пересчёт включён на площадке. */
    val freeScan: Boolean = true,
)
