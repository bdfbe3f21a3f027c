package com.zhuge.smartcockpit;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int launcher_icon = 0x7f040006;
        public static int v2_pixel_apps_shell = 0x7f040060;
        public static int v2_pixel_home_shell = 0x7f040061;
        public static int zth_logo_reference = 0x7f040062;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0b0000;

        private xml() {
        }
    }
}
