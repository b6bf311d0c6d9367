/*
 * Gives each ad type its display name, also through index syntax; the when needs no else branch
 * because AdType is sealed.
 */
package com.weldedor.android.xmediator.core.internal

internal object AdTypeLabels {
    fun label(type: AdType): String =
        when (type) {
            AdType.Banner -> "Banner"
            AdType.Interstitial -> "Interstitial"
            AdType.Rewarded -> "Rewarded"
        }

    operator fun get(type: AdType): String = label(type)
}
