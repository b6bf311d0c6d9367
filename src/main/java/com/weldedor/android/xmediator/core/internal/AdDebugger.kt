/*
 * Takes the best cached ad of a type out of the repository and shows it in a dialog on the given
 * activity. When the cache holds none, it only records an empty show attempt.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Activity
import android.app.AlertDialog

/**
 * Shows the best cached ad of a type on demand. The ad networks' own full-screen ads are not
 * rebuilt here: a plain dialog naming the ad's source and eCPM stands in for them.
 */
internal class AdDebugger(
    private val repository: AdRepository,
    private val tracker: AdTracker,
) {
    fun showAd(activity: Activity, type: AdType) {
        // The default event reports the ad to the tracker as used.
        val ad = repository.take(type)
        if (ad == null) {
            tracker.record(type, AdEvent.EmptyShowAttempt)
            return
        }
        AlertDialog.Builder(activity)
            .setTitle("${AdTypeLabels[type]} ad")
            .setMessage("${ad.source} · eCPM $${ad.ecpm}")
            .setPositiveButton("Close", null)
            .show()
    }
}
