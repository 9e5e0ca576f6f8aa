package cc.galvevo.quiz.parent;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_foreground = 0x7f020001;
        public static int ic_launcher_round = 0x7f020002;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f01000c;
        public static int ic_launcher_bg = 0x7f01000d;
        public static int ic_launcher_fg = 0x7f01000e;
        public static int ic_house = 0x7f01000a;
        public static int ic_chevron_left = 0x7f010002;
        public static int ic_book = 0x7f010001;
        public static int ic_bolt = 0x7f010000;
        public static int ic_tv = 0x7f01001d;
        public static int ic_phone = 0x7f010011;
        public static int ic_tablet = 0x7f01001c;
        public static int ic_chevron_right = 0x7f010003;
        public static int ic_speaker = 0x7f010015;
        public static int ic_monitor = 0x7f010010;
        public static int ic_tab_home = 0x7f010019;
        public static int ic_tab_answers = 0x7f010017;
        public static int ic_tab_mine = 0x7f01001a;
        public static int ic_tab_vip = 0x7f01001b;
        public static int ic_lock = 0x7f01000f;
        public static int ic_clock = 0x7f010004;
        public static int ic_info = 0x7f01000b;
        public static int ic_scan = 0x7f010012;
        public static int ic_dev_quiz = 0x7f010006;
        public static int ic_dev_time = 0x7f010009;
        public static int ic_dev_screen = 0x7f010007;
        public static int poster_logo = 0x7f01001e;
        public static int ic_star = 0x7f010016;
        public static int ic_settings = 0x7f010013;
        public static int ic_shield = 0x7f010014;
        public static int ic_tab_feedback = 0x7f010018;
        public static int ic_dev_sys = 0x7f010008;
        public static int ic_dev_ctrl = 0x7f010005;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f040000;
    }
}
