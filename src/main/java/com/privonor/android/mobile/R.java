package com.privonor.android.mobile;

public final class R
{
    private R() {
    }

    public static final class anim {
        private anim() {}

        public static int slide_bottom_up = 2130772016;
        public static int slide_top_down = 2130772017;
    }

    public static final class color {
        private color() {}

        public static int privonor_black = 2131100586;
        public static int privonor_custom_twa_background = 2131100587;
        public static int privonor_custom_twa_statusbar = 2131100588;
        public static int privonor_open_url_background = 2131100590;
        public static int privonor_payments_statusbar = 2131100591;
        public static int privonor_payments_tab = 2131100592;
        public static int privonor_white = 2131100595;
    }

    public static final class drawable {
        private drawable() {}

        public static int square = 2131231334;
        public static int privonor_mobile_twa_logo = 2131231340;
        public static int privonor_mobile_twa_logo_footer = 2131231341;
        public static int privonor_mobile_twa_splash = 2131231342;
    }

    public static final class string {
        private string() {}

        public static int privonor_custom_twa_fileprovider_authority = 2131952066;
    }

    public static final class style {
        private style() {}

        public static int FullscreenDialogStyle = 2132017477;
    }

    public static final class xml {
        private xml() {}

        public static int privonor_custom_twa_filepaths = 2132148227;
    }
}
