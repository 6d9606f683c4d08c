package red.blokino.launcher;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;

        private xml() {
        }
    }

    public static final class drawable {
        public static int blokino_icon = 0x7f040000;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int build_label = 0x7f090001;
        public static int checking = 0x7f090002;
        public static int intro = 0x7f090007;
        public static int network_busy = 0x7f090008;
        public static int no_browser = 0x7f090009;
        public static int open_browser = 0x7f09000a;
        public static int open_catalog = 0x7f09000b;
        public static int open_site = 0x7f09000c;
        public static int opening = 0x7f09000d;
        public static int retry = 0x7f09000e;
        public static int returned = 0x7f09000f;
        public static int saved_address = 0x7f090010;
        public static int unavailable = 0x7f090012;

        private string() {
        }
    }
}
