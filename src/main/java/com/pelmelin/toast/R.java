package com.pelmelin.toast;

public final class R {
    private R()
    {
    }

    public static final class string
    {
        public static final int app_name = 0x7F0D001B;

        private string() { }
    }
}
