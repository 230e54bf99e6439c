package com.elsanix.hudbridge;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 0x7f050021;
        public static int green = 0x7f050034;
        public static int green_dim = 0x7f050035;
        public static int muted = 0x7f050044;
        public static int panel = 0x7f050047;
        public static int text = 0x7f05005c;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f07005d;
        public static int ic_notification = 0x7f07005e;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c001c;
        public static int hud_url = 0x7f0c0024;

        private string() {}
    }

    public static final class style {
        public static int Theme_HudBridge = 0x7f0d010a;

        private style() {}
    }
}
