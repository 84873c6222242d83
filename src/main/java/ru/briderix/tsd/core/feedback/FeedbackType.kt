package ru.briderix.tsd.core.feedback

/** Outcome of a scan, told apart by sound and vibration. */
enum class FeedbackType {
    ACCEPTED,
    REJECTED,
    UNKNOWN,
}
