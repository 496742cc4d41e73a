package com.belvolix.app;

/**
 * 리소스 ID.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f07005d;
        private drawable() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0f0000;
        private xml() {}
    }
}
