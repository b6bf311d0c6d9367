/*
 * Lets a caller drive an ad SDK through static methods and integer codes: initialize, change ad
 * settings, then load, show and unload interstitial and rewarded ads by placement ID. Loaded ads
 * live in two static maps, one per format, and loading a placement destroys and replaces any ad
 * already held for it. Each load attaches a listener that turns SDK callbacks into format and
 * event codes and forwards them to the one AdEventListener set by setAdEventListener. Events are
 * dropped while no listener is set.
 */
package com.zm.meta;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class MetaAdsBridge {

    /**
     * These codes reach AdEventListener.
     */
    private static final int EVENT_CLICKED = 2;
    private static final int EVENT_CLOSED = 4;
    private static final int EVENT_IMPRESSION = 3;
    private static final int EVENT_LOADED = 0;
    private static final int EVENT_LOAD_FAILED = 1;
    private static final int EVENT_VIDEO_COMPLETE = 5;
    /**
     * Format codes, passed as the first argument of onAdEvent: 0 for interstitial, 1 for rewarded.
     */
    private static final int FORMAT_INTERSTITIAL = 0;
    private static final int FORMAT_REWARDED = 1;

    /**
     * The single receiver of all events; each setAdEventListener call replaces it, and null makes
     * report drop events.
     */
    private static AdEventListener eventListener;
    /**
     * At most one ad per placement ID; an entry stays until the next load or unload of that
     * placement, even after it has been shown.
     */
    private static final Map<String, InterstitialAd> interstitials = new HashMap<>();
    private static final Map<String, RewardedVideoAd> rewardedAds = new HashMap<>();

    private MetaAdsBridge() {
    }

    /**
     * errorCode and errorMessage are 0 and null for every event except EVENT_LOAD_FAILED.
     */
    public interface AdEventListener {
        void onAdEvent(int format, int event, String placementId, int errorCode, String errorMessage);
    }

    public interface InitListener {
        void onInitialized(boolean success, String message);
    }

    public static String getBidderToken(Activity activity) {
        return BidderTokenProvider.getBidderToken(activity);
    }

    /**
     * listener must be non-null: it is called at once with true when the SDK already reports it is
     * initialized, otherwise later with the SDK's own success flag and message.
     */
    public static void initialize(Activity activity, String[] placementIds, InitListener listener) {
        if (isInitialized(activity)) {
            listener.onInitialized(true, "Already initialized");
            return;
        }

        AudienceNetworkAds.buildInitSettings(activity)
                .withPlacementIds(Arrays.asList(placementIds))
                .withInitListener(new AudienceNetworkAds.InitListener() {
                    @Override
                    public void onInitialized(AudienceNetworkAds.InitResult result) {
                        listener.onInitialized(result.isSuccess(), result.getMessage());
                    }
                })
                .initialize();
    }

    public static boolean isInitialized(Activity activity) {
        return AudienceNetworkAds.isInitialized(activity);
    }

    public static boolean isTestMode(Activity activity) {
        return AdSettings.isTestMode(activity);
    }

    /**
     * Any earlier ad for this placement is destroyed first, so a reload discards a loaded but
     * unshown ad. The new ad is stored before loadAd, so unloadInterstitial can reach it while it
     * is still loading.
     */
    public static void loadInterstitial(Activity activity, String placementId, String bid) {
        unloadInterstitial(placementId);

        InterstitialAd ad = new InterstitialAd(activity, placementId);
        interstitials.put(placementId, ad);
        ad.loadAd(ad.buildLoadAdConfig()
                .withBid(bid)
                .withAdListener(new InterstitialEvents(placementId))
                .build());
    }

    /**
     * Same replace-then-load order as loadInterstitial, using the rewarded map and listener.
     */
    public static void loadRewarded(Activity activity, String placementId, String bid) {
        unloadRewarded(placementId);

        RewardedVideoAd ad = new RewardedVideoAd(activity, placementId);
        rewardedAds.put(placementId, ad);
        ad.loadAd(ad.buildLoadAdConfig()
                .withBid(bid)
                .withAdListener(new RewardedEvents(placementId))
                .build());
    }

    public static void setAdEventListener(AdEventListener listener) {
        eventListener = listener;
    }

    /**
     * Enabled sets the "LDU" option with 0 for both extra arguments; disabled passes an empty
     * option list.
     */
    public static void setLimitedDataUse(boolean enabled) {
        if (enabled) {
            AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
        } else {
            AdSettings.setDataProcessingOptions(new String[0]);
        }
    }

    public static void setMixedAudience(boolean enabled) {
        AdSettings.setMixedAudience(enabled);
    }

    public static void setTestMode(boolean enabled) {
        AdSettings.setTestMode(enabled);
    }

    public static void setUrlPrefix(String prefix) {
        AdSettings.setUrlPrefix(prefix);
    }

    /**
     * Returns false without calling show when nothing is stored for the placement, the ad has not
     * finished loading, or it has been invalidated; otherwise returns the SDK's show result.
     */
    public static boolean showInterstitial(String placementId) {
        InterstitialAd ad = interstitials.get(placementId);
        if (ad == null || !ad.isAdLoaded() || ad.isAdInvalidated()) {
            return false;
        }

        return ad.show();
    }

    public static boolean showRewarded(String placementId) {
        RewardedVideoAd ad = rewardedAds.get(placementId);
        if (ad == null || !ad.isAdLoaded() || ad.isAdInvalidated()) {
            return false;
        }

        return ad.show();
    }

    /**
     * Removes before destroying, so a second call for the same placement does nothing.
     */
    public static void unloadInterstitial(String placementId) {
        InterstitialAd ad = interstitials.remove(placementId);
        if (ad != null) {
            ad.destroy();
        }
    }

    public static void unloadRewarded(String placementId) {
        RewardedVideoAd ad = rewardedAds.remove(placementId);
        if (ad != null) {
            ad.destroy();
        }
    }

    /**
     * The field is read once into a local, so the null check and the call use the same listener
     * even if setAdEventListener runs in between.
     */
    private static void report(int format, int event, String placementId, int errorCode, String errorMessage) {
        AdEventListener listener = eventListener;
        if (listener != null) {
            listener.onAdEvent(format, event, placementId, errorCode, errorMessage);
        }
    }

    /**
     * Keeps the placement ID because report tags each event with it; one instance is made per
     * load.
     */
    private static final class InterstitialEvents implements InterstitialAdListener {

        private final String placementId;

        InterstitialEvents(String placementId) {
            this.placementId = placementId;
        }

        @Override
        public void onAdClicked(Ad ad) {
            report(FORMAT_INTERSTITIAL, EVENT_CLICKED, placementId, 0, null);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            report(FORMAT_INTERSTITIAL, EVENT_LOADED, placementId, 0, null);
        }

        @Override
        public void onError(Ad ad, AdError error) {
            // Every SDK error is reported as EVENT_LOAD_FAILED, whatever stage it comes from.
            report(FORMAT_INTERSTITIAL, EVENT_LOAD_FAILED, placementId, error.getErrorCode(), error.getErrorMessage());
        }

        /**
         * Display itself sends no event; onLoggingImpression is what reports EVENT_IMPRESSION.
         */
        @Override
        public void onInterstitialDisplayed(Ad ad) {
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            report(FORMAT_INTERSTITIAL, EVENT_CLOSED, placementId, 0, null);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            report(FORMAT_INTERSTITIAL, EVENT_IMPRESSION, placementId, 0, null);
        }
    }

    /**
     * Like InterstitialEvents, plus EVENT_VIDEO_COMPLETE (5), which is reported apart from
     * EVENT_CLOSED.
     */
    private static final class RewardedEvents implements RewardedVideoAdListener {

        private final String placementId;

        RewardedEvents(String placementId) {
            this.placementId = placementId;
        }

        @Override
        public void onAdClicked(Ad ad) {
            report(FORMAT_REWARDED, EVENT_CLICKED, placementId, 0, null);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            report(FORMAT_REWARDED, EVENT_LOADED, placementId, 0, null);
        }

        @Override
        public void onError(Ad ad, AdError error) {
            report(FORMAT_REWARDED, EVENT_LOAD_FAILED, placementId, error.getErrorCode(), error.getErrorMessage());
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            report(FORMAT_REWARDED, EVENT_IMPRESSION, placementId, 0, null);
        }

        /**
         * The closed and completed callbacks take no Ad argument, so the stored placementId is the
         * only way to tag them.
         */
        @Override
        public void onRewardedVideoClosed() {
            report(FORMAT_REWARDED, EVENT_CLOSED, placementId, 0, null);
        }

        @Override
        public void onRewardedVideoCompleted() {
            report(FORMAT_REWARDED, EVENT_VIDEO_COMPLETE, placementId, 0, null);
        }
    }
}
