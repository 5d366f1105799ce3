package com.midafen.liveassistant;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050043;
        public static int brand_red = 0x7f050021;
        public static int brand_red_dark = 0x7f050022;
        public static int brand_red_light = 0x7f050023;
        public static int brand_red_mid = 0x7f050024;
        public static int brand_red_pale = 0x7f050025;
        public static int white = 0x7f050068;
        public static int gray_50 = 0x7f05003c;
        public static int gray_100 = 0x7f050038;
        public static int gray_200 = 0x7f050039;
        public static int gray_300 = 0x7f05003a;
        public static int gray_400 = 0x7f05003b;
        public static int gray_500 = 0x7f05003d;
        public static int gray_600 = 0x7f05003e;
        public static int gray_800 = 0x7f05003f;
        public static int gray_900 = 0x7f050040;

        private color() {}
    }

    public static final class drawable {
        public static int bg_badge_config = 0x7f07004f;
        public static int bg_badge_live = 0x7f070050;
        public static int bg_card = 0x7f070051;
        public static int bg_card_active = 0x7f070052;
        public static int bg_input = 0x7f070053;
        public static int bg_live_tag = 0x7f070054;
        public static int bg_mark = 0x7f070055;
        public static int bg_num_circle = 0x7f070056;
        public static int bg_num_gray = 0x7f070057;
        public static int bg_primary = 0x7f070058;
        public static int bg_secondary = 0x7f070059;
        public static int bg_seg_opt = 0x7f07005a;
        public static int bg_seg_sel = 0x7f07005b;
        public static int bg_step_current = 0x7f07005c;
        public static int bg_step_done = 0x7f07005d;
        public static int bg_step_todo = 0x7f07005e;
        public static int bg_stop = 0x7f07005f;
        public static int bg_upload = 0x7f070060;

        private drawable() {}
    }

    public static final class dimen {
        public static int divider_h = 0x7f060066;
        public static int primary_h = 0x7f060083;
        public static int value_h = 0x7f0600a4;
        public static int label_gap = 0x7f06006f;
        public static int upload_h = 0x7f0600a2;
        public static int seg_opt_h = 0x7f06008c;
        public static int sp_14 = 0x7f060091;
        public static int sp_15 = 0x7f060092;
        public static int sp_11 = 0x7f06008e;
        public static int sp_10 = 0x7f06008d;
        public static int sp_9 = 0x7f060094;
        public static int appbar_h = 0x7f060052;
        public static int app_title_sp = 0x7f060051;
        public static int brand_mark_h_short = 0x7f060059;
        public static int brand_mark_gap = 0x7f060057;
        public static int brand_mark_h_long = 0x7f060058;
        public static int brand_mark_w = 0x7f06005a;
        public static int seg_gap = 0x7f06008b;
        public static int preview_margin_top = 0x7f060081;
        public static int card_gap_top = 0x7f06005b;
        public static int sp_13 = 0x7f060090;
        public static int statusbar_h = 0x7f060095;
        public static int step_item_pad_v = 0x7f060096;
        public static int stepper_pad_h = 0x7f060098;
        public static int stepper_pad_top = 0x7f060099;
        public static int radius_step_item = 0x7f060089;
        public static int appbar_pad_h = 0x7f060053;
        public static int badge_pad_h = 0x7f060054;
        public static int badge_pad_v = 0x7f060055;
        public static int bottomnav_h = 0x7f060056;
        public static int field_gap = 0x7f060067;
        public static int num_size = 0x7f06007f;
        public static int radius_badge = 0x7f060084;
        public static int radius_card = 0x7f060085;
        public static int radius_control = 0x7f060086;
        public static int radius_mark = 0x7f060087;
        public static int radius_num = 0x7f060088;
        public static int sp_12 = 0x7f06008f;
        public static int sp_17 = 0x7f060093;
        public static int card_pad = 0x7f06005c;
        public static int preview_margin_h = 0x7f060080;
        public static int primary_gap_top = 0x7f060082;
        public static int stepper_gap = 0x7f060097;
        public static int upload_stroke = 0x7f0600a3;
        public static int section_pad_h = 0x7f06008a;

        private dimen() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;

        private style() {}
    }

    public static final class id {
        public static int rootView = 0x7f080098;
        public static int appBar = 0x7f080040;
        public static int stepScroll = 0x7f0800bb;
        public static int bottomNav = 0x7f080046;
        public static int statusText = 0x7f0800b4;
        public static int renderView = 0x7f080095;
        public static int statusBadge = 0x7f0800b3;
        public static int appTitle = 0x7f080041;
        public static int previewArea = 0x7f08008e;
        public static int previewContainer = 0x7f08008f;
        public static int previewTag = 0x7f080090;
        public static int stepCard = 0x7f0800b6;
        public static int stepNum = 0x7f0800b8;
        public static int stepTitle = 0x7f0800be;
        public static int stepSummary = 0x7f0800bd;
        public static int stepState = 0x7f0800bc;
        public static int panelLive = 0x7f080087;
        public static int panelVoice = 0x7f08008b;
        public static int panelScript = 0x7f08008a;
        public static int panelRunning = 0x7f080089;
        public static int panelPrice = 0x7f080088;
        public static int panelBg = 0x7f080086;
        public static int scriptEdit = 0x7f08009a;
        public static int navSettings = 0x7f08007c;
        public static int navConfig = 0x7f08007a;
        public static int btnPickImage = 0x7f08004b;
        public static int btnPickVideo = 0x7f08004c;
        public static int gestureSpinner = 0x7f080068;
        public static int btnSave = 0x7f08004d;
        public static int btnStart = 0x7f08004e;
        public static int navScreen = 0x7f08007b;
        public static int btnTestVoice = 0x7f080050;
        public static int navVoice = 0x7f08007d;
        public static int btnStop = 0x7f08004f;
        public static int voiceSpinner = 0x7f0800e4;
        public static int apiKeyEdit = 0x7f08003f;
        public static int brandMark1 = 0x7f080047;
        public static int brandMark2 = 0x7f080048;
        public static int cloudTtsCheck = 0x7f080056;
        public static int currentCueText = 0x7f08005a;
        public static int stepLive = 0x7f0800b7;
        public static int primaryAction = 0x7f080091;
        public static int stepPrice = 0x7f0800b9;
        public static int stepScript = 0x7f0800ba;
        public static int stepVoice = 0x7f0800bf;
        public static int stepper = 0x7f0800c0;
        public static int anchorText = 0x7f08003e;
        public static int anchorAddHint = 0x7f08003d;
        public static int pointAnchors = 0x7f08008d;
        public static int btnAnchorMode = 0x7f080049;
        public static int stepBackground = 0x7f0800b5;
        public static int btnClearAnchors = 0x7f08004a;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {}
    }
}
