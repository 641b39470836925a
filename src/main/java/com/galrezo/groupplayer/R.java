package com.galrezo.groupplayer;

public final class R {

    private R() {
    }

    public static final class layout {

        private layout() {
        }


        public static int groupplayer_layout = 0x7f0d002e;
    }
}
