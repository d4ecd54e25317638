package com.caldeza.tv;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int banner = 2130968576;
        public static int bg_gradient = 2130968577;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131230721;
    }

    public static final class xml {
        private xml() {}
        public static int update_paths = 2131427328;
    }
}
