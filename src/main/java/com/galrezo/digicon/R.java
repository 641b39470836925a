package com.galrezo.digicon;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099738;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner = 2131230799;
        public static int ic_launcher_background = 2131231003;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int authority = 2131755037;
        public static int com_crashlytics_android_build_id = 2131755090;
        public static int unsupported_android_version = 2131755222;
        public static int ministro_not_found_msg = 2131755193;
        public static int ministro_needed_msg = 2131755192;
        public static int fatal_error_msg = 2131755179;
        public static int gcm_defaultSenderId = 2131755180;
        public static int google_api_key = 2131755181;
        public static int google_app_id = 2131755182;
        public static int google_crash_reporting_api_key = 2131755183;
        public static int google_storage_bucket = 2131755184;
        public static int project_id = 2131755219;

        private string() {
        }
    }

    public static final class layout {
        public static int splash = 2131558489;

        private layout() {
        }
    }

    public static final class xml {
        public static int configuration = 2131951616;
        public static int filepaths = 2131951617;
        public static int network_security_config = 2131951618;
        public static int searchable = 2131951619;

        private xml() {
        }
    }

    public static final class array {
        public static int bundled_libs = 2130903040;
        public static int load_local_libs = 2130903044;
        public static int qt_libs = 2130903045;
        public static int qt_sources = 2130903046;

        private array() {
        }
    }
}
