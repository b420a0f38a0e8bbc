package com.ixrivel.crosspromo;

public final class R {

    private R() {
    }

    public static final class anim {

        public static int fade_in = 0x7f02001c;
        public static int fade_out = 0x7f02001d;
        public static int nothing = 0x7f02002e;
        public static int slide_in = 0x7f02002f;
        public static int slide_out = 0x7f020030;

        private anim() {
        }
    }

    public static final class drawable {

        public static int close = 0x7f080081;

        private drawable() {
        }
    }

    public static final class id {

        public static int closeImageAdButton = 0x7f0a007b;
        public static int closeVideoAdButton = 0x7f0a007c;
        public static int imageView = 0x7f0a0117;
        public static int videoView = 0x7f0a022a;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_image_ad = 0x7f0d001c;
        public static int activity_video_ad = 0x7f0d001d;

        private layout() {
        }
    }

    public static final class style {

        public static int Theme_Crosspromo_ImageAd = 0x7f130247;
        public static int Theme_Crosspromo_VideoAd = 0x7f130248;

        private style() {
        }
    }
}
