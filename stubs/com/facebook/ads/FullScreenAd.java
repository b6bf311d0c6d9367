/*
 * Stand-in for the ad service's SDK, which is not rebuilt here: the load and show life cycle that
 * InterstitialAd and RewardedVideoAd share. Callbacks arrive later on the main thread, as from the
 * service, and none after destroy(). A load fills any non-empty placement id and fails for an
 * empty one; there is no network behind it, so every bid is served alike.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd<L extends AdListener> implements Ad {

    static final int NO_FILL_ERROR_CODE = 1001;

    private final String placementId;
    private L listener;
    private boolean loaded;
    private boolean invalidated;

    FullScreenAd(String placementId) {
        this.placementId = placementId;
    }

    public LoadAdConfig buildLoadAdConfig() {
        return new LoadAdConfig();
    }

    public void loadAd(LoadAdConfig config) {
        listener = config.listener;
        post(() -> {
            if (placementId == null || placementId.isEmpty()) {
                listener.onError(this, new AdError(NO_FILL_ERROR_CODE, "No fill: the placement id is empty"));
            } else {
                loaded = true;
                listener.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return invalidated;
    }

    public boolean show() {
        if (!loaded || invalidated) {
            return false;
        }
        post(() -> reportShown(listener));
        return true;
    }

    public void destroy() {
        invalidated = true;
    }

    /** Reports, in order, what the listener hears once the ad is on screen and then closed. */
    abstract void reportShown(L listener);

    private void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!invalidated) {
                callback.run();
            }
        });
    }

    public final class LoadAdConfig {

        private L listener;

        /**
         * The bid is ignored here, whereas the SDK loads the ad that the bid payload describes.
         */
        public LoadAdConfig withBid(String bid) {
            return this;
        }

        public LoadAdConfig withAdListener(L listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig build() {
            return this;
        }
    }
}
