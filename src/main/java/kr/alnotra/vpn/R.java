package kr.alnotra.vpn;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_bg = 2130837508;

        private color() {}
    }

    public static final class drawable {
        public static int ic_vpn = 2130968582;
        public static int logo = 2130968583;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131492864;
        public static int network_security_config = 2131492865;

        private xml() {}
    }
}
