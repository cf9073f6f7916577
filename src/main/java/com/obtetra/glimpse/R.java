package com.obtetra.glimpse;

public final class R {

    private R() {
    }

    public static final class color {
        public static int bg = 0x7f060021;
        public static int brand = 0x7f060023;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_bg = 0x7f080077;
        public static int ic_fg = 0x7f08007e;
        public static int ic_mono = 0x7f08007f;
        public static int ic_notify = 0x7f080080;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int back = 0x7f0e001d;
        public static int reload = 0x7f0e008a;
        public static int sc_compose_long = 0x7f0e0086;
        public static int sc_compose_short = 0x7f0e0087;
        public static int sc_lock_long = 0x7f0e0088;
        public static int sc_lock_short = 0x7f0e0089;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Glimpse = 0x7f0f0116;
        public static int Theme_Glimpse_Starting = 0x7f0f0117;

        private style() {
        }
    }

    public static final class xml {
        public static int files = 0x7f110000;
        public static int shortcuts = 0x7f110001;

        private xml() {
        }
    }
}
