package nl.obnerix.bezoekverslag;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_app = 2131165271;
    }

    public static final class color {
        private color() {
        }

        public static int brand_blue = 2131034145;
        public static int brand_blue_dark = 2131034146;
        public static int danger = 2131034157;
        public static int surface = 2131034196;
        public static int text_primary = 2131034203;
        public static int text_secondary = 2131034204;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131492892;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Bezoekverslag = 2131558666;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131689472;
    }
}
