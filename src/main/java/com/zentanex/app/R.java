package com.zentanex.app;

/** Resource ids assigned by aapt during resource packaging. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bnt_bg = 0x7f020002;
        public static int bnt_blue = 0x7f020003;
        public static int bnt_ink = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f04001f;
        public static int ic_launcher_foreground = 0x7f040020;
        public static int ic_launcher_monochrome = 0x7f040021;
        public static int ic_splash = 0x7f040022;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0a0000;
        public static int Theme_ZentaNex_Starting = 0x7f0a000d;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0c0000;
    }
}
