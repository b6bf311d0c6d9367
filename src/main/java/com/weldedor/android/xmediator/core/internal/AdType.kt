/*
 * Lists the three cached formats; Banner stays outside ShowableAdType, so checks for that subclass
 * exclude it.
 */
package com.weldedor.android.xmediator.core.internal

/** The ad formats that the repository caches; only showable ones can be shown full screen. */
internal sealed class AdType {
    sealed class ShowableAdType : AdType()

    data object Banner : AdType()

    data object Interstitial : ShowableAdType()

    data object Rewarded : ShowableAdType()
}
