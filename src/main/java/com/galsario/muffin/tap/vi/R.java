package com.galsario.muffin.tap.vi;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_icon_background = 2131165263;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131558400;
        public static int app_icon_foreground = 2131558401;
        public static int app_icon_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755041;
        public static int game_view_content_description = 2131755087;

        private string() {
        }
    }

    public static final class style {
        public static int BaseUnityTheme = 2131820706;
        public static int UnityThemeSelector = 2131820834;
        public static int UnityThemeSelector_Translucent = 2131820835;

        private style() {
        }
    }
}
