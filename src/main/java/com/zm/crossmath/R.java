package com.zm.crossmath;

public final class R {

    private R() {
    }

    public static final class mipmap {
        public static int app_icon = 2131755009;
        public static int ic_launcher_background = 2131755016;
        public static int ic_launcher_foreground = 2131755017;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131951655;

        private string() {
        }
    }
}
