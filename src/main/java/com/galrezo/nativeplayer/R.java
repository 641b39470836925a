package com.galrezo.nativeplayer;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131755036;
    }

    public static final class layout {
        private layout() {
        }

        public static int nativeplayer_layout = 2131558470;
    }

    public static final class id {
        private id() {
        }

        public static int nativePlayerFrameLayout = 2131362070;
        public static int nativePlayerSubtitleView = 2131362071;
        public static int nativePlayerSurfaceView = 2131362072;
    }
}
