package com.prirono.android.service;

public final class R {

    public static final class drawable {
        public static final int icon = 2130837645;
    }

    public static final class layout {
        public static final int main = 2130903083;
    }

    public static final class string {
        public static final int app_name = 2131427348;
        public static final int hello = 2131427347;
    }
}
