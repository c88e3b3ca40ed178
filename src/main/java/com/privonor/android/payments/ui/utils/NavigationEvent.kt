/*
 * A sealed set of events, each with a nullable URL, for the loading lifecycle and for visibility
 * changes.
 */
package com.privonor.android.payments.ui.utils

// nav event
sealed interface NavigationEvent {
    data class LoadingStarted(val url: String?) : NavigationEvent
    data class LoadingFinished(val url: String?) : NavigationEvent

    data class LoadingFailed(val url: String?) : NavigationEvent
    data class LoadingAborted(val url: String?) : NavigationEvent

    /**
     * These two report visibility, not loading progress.
     */
    data class Shown(val url: String?) : NavigationEvent
    data class Hidden(val url: String?) : NavigationEvent
}
