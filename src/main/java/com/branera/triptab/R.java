package com.branera.triptab;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2130837506;

        private color() {}
    }

    public static final class drawable {
        public static int ic_triptab_launcher = 2130968582;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131230721;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131296256;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131427328;

        private xml() {}
    }
}
