package id.lorlevia.store;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int logo_bima = 0x7f020001;
        public static int tab_background = 0x7f020002;
        public static int ic_launcher_foreground = 0x7f020000;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_round = 0x7f050001;
    }

    public static final class id {
        private id() {}
        public static int appRoot = 0x7f030000;
        public static int webView = 0x7f03000c;
        public static int tabHome = 0x7f030009;
        public static int tabProducts = 0x7f03000b;
        public static int tabOrders = 0x7f03000a;
        public static int tabChat = 0x7f030008;
        public static int btnReload = 0x7f030002;
        public static int errorBox = 0x7f030004;
        public static int errorDetail = 0x7f030005;
        public static int btnRetry = 0x7f030003;
        public static int btnPrint = 0x7f030001;
        public static int loadProgress = 0x7f030006;
        public static int splashOverlay = 0x7f030007;
    }

    public static final class style {
        private style() {}
        public static int Theme_TBM = 0x7f060000;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f010000;
        public static int divider = 0x7f010001;
        public static int header = 0x7f010002;
        public static int muted = 0x7f010003;
        public static int orange = 0x7f010004;
        public static int white = 0x7f010005;
    }
}
