package com.pelmelin.browser;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 0x7f0d001b;

        private string() {}
    }

    public static final class layout {
        public static final int browser = 0x7f0b001d;

        private layout() {}
    }

    public static final class id {
        public static final int webView1 = 0x7f0800c9;

        private id() {}
    }
}
