package com.android.unity.charlesproxy;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int network_security_config = 2132148228;

        private xml() {
        }
    }
}
