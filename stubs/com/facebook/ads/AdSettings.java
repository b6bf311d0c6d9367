/* Stand-in for the ad service's SDK: keeps the settings it is given. */
package com.facebook.ads;

import android.content.Context;

/**
 * Keeps only these settings; the SDK's AdSettings has more, such as addTestDevice.
 */
public final class AdSettings {

    private static volatile boolean testMode;
    private static volatile String[] dataProcessingOptions = new String[0];
    private static volatile int dataProcessingCountry;
    private static volatile int dataProcessingState;
    private static volatile boolean mixedAudience;
    private static volatile String urlPrefix;

    private AdSettings() {
    }

    public static boolean isTestMode(Context context) {
        return testMode;
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options.clone();
        dataProcessingCountry = country;
        dataProcessingState = state;
    }

    public static void setMixedAudience(boolean enabled) {
        mixedAudience = enabled;
    }

    public static void setUrlPrefix(String prefix) {
        urlPrefix = prefix;
    }
}
