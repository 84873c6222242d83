/*
 * Holds the last scan's stripped text, key gaps, terminator label, suggested gap and prefix check.
 */
package ru.briderix.tsd.core.scanner

data class WedgeDiagnostics(
    val rawText: String = "",
    val charCount: Int = 0,
    val gaps: List<Long> = emptyList(),
    val maxGap: Long = 0,
    val suggestGap: Long = 35,
    val ending: String = "",
    val matchedPrefix: Boolean = true,
    val timestamp: Long = 0L
)
