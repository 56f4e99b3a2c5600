package com.caldarel.appmaker;

/** Resource ids referenced by the sources. */
public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7f01_0000;
        public static final int ic_launcher_round = 0x7f01_0001;
    }

    public static final class style {
        public static final int AppTheme = 0x7f02_0000;
    }
}
