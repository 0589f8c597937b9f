package com.pelrera.vorax;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f010000;
        public static int ic_launcher_round = 0x7f010001;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Vorax = 0x7f020000;

        private style() {}
    }
}
