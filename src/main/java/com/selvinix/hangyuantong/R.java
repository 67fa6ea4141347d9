package com.selvinix.hangyuantong;

public final class R {

    public static final class color {
        public static final int bg = 0x7f010000;
        public static final int bg_dark = 0x7f010001;
        public static final int card = 0x7f010002;
        public static final int card_dark = 0x7f010003;
        public static final int ic_launcher_bg = 0x7f010004;
    }

    public static final class drawable {
        public static final int hw_bg = 0x7f020000;
        public static final int ic_launcher_bg = 0x7f020001;
        public static final int ic_launcher_fg = 0x7f020002;
        public static final int ic_launcher_mono = 0x7f020003;
        public static final int ic_notify = 0x7f020004;
        public static final int ic_sc_campus = 0x7f020005;
        public static final int ic_sc_exams = 0x7f020006;
        public static final int ic_sc_rooms = 0x7f020007;
        public static final int ic_sc_schedule = 0x7f020008;
    }

    public static final class id {
        public static final int hwBig = 0x7f030000;
        public static final int hwC1 = 0x7f030001;
        public static final int hwC2 = 0x7f030002;
        public static final int hwC3 = 0x7f030003;
        public static final int hwC4 = 0x7f030004;
        public static final int hwC5 = 0x7f030005;
        public static final int hwC6 = 0x7f030006;
        public static final int hwDiv = 0x7f030007;
        public static final int hwDue = 0x7f030008;
        public static final int hwDue2 = 0x7f030009;
        public static final int hwEmpty = 0x7f03000a;
        public static final int hwGap = 0x7f03000b;
        public static final int hwNext = 0x7f03000c;
        public static final int hwProg = 0x7f03000d;
        public static final int hwR1 = 0x7f03000e;
        public static final int hwR2 = 0x7f03000f;
        public static final int hwR3 = 0x7f030010;
        public static final int hwR4 = 0x7f030011;
        public static final int hwR5 = 0x7f030012;
        public static final int hwR6 = 0x7f030013;
        public static final int hwRoot = 0x7f030014;
        public static final int hwRow1 = 0x7f030015;
        public static final int hwRow2 = 0x7f030016;
        public static final int hwRow3 = 0x7f030017;
        public static final int hwRow4 = 0x7f030018;
        public static final int hwRow5 = 0x7f030019;
        public static final int hwRow6 = 0x7f03001a;
        public static final int hwT1 = 0x7f03001b;
        public static final int hwT2 = 0x7f03001c;
        public static final int hwT3 = 0x7f03001d;
        public static final int hwT4 = 0x7f03001e;
        public static final int hwT5 = 0x7f03001f;
        public static final int hwT6 = 0x7f030020;
        public static final int hwTaskN = 0x7f030021;
        public static final int hwTaskRow = 0x7f030022;
        public static final int hwTaskT = 0x7f030023;
        public static final int hwTitle = 0x7f030024;
    }

    public static final class layout {
        public static final int hyt_widget = 0x7f040000;
        public static final int hyt_widget_small = 0x7f040001;
        public static final int hyt_widget_strip = 0x7f040002;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int sc_campus_long = 0x7f060001;
        public static final int sc_campus_short = 0x7f060002;
        public static final int sc_exams_long = 0x7f060003;
        public static final int sc_exams_short = 0x7f060004;
        public static final int sc_rooms_long = 0x7f060005;
        public static final int sc_rooms_short = 0x7f060006;
        public static final int sc_schedule_long = 0x7f060007;
        public static final int sc_schedule_short = 0x7f060008;
        public static final int widget_desc = 0x7f060009;
        public static final int widget_desc_large = 0x7f06000a;
        public static final int widget_desc_small = 0x7f06000b;
        public static final int widget_desc_strip = 0x7f06000c;
        public static final int widget_label = 0x7f06000d;
        public static final int widget_label_large = 0x7f06000e;
        public static final int widget_label_small = 0x7f06000f;
        public static final int widget_label_strip = 0x7f060010;
    }

    public static final class style {
        public static final int AppTheme = 0x7f070000;
        public static final int AppTheme_Menu = 0x7f070001;
        public static final int AppTheme_MenuL = 0x7f070002;
    }

    public static final class xml {
        public static final int hyt_widget_info = 0x7f080000;
        public static final int hyt_widget_info_large = 0x7f080001;
        public static final int hyt_widget_info_small = 0x7f080002;
        public static final int hyt_widget_info_strip = 0x7f080003;
        public static final int network_security_config = 0x7f080004;
        public static final int shortcuts = 0x7f080005;
    }
}
