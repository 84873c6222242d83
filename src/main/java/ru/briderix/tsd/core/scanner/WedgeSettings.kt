/*
 * Holds the key-gap limit in milliseconds and the prefix and suffix around scans.
 */
package ru.briderix.tsd.core.scanner

data class WedgeSettings(
    val maxGapMs: Long = 35L,
    val prefix: String = "",
    val suffix: String = "\n"
)
