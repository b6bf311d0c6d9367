package com.facebook.ads;

/** Stand-in for the ad service's SDK: a rewarded video's callbacks. */
public interface RewardedVideoAdListener extends AdListener {

    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
