package com.norlanex.pianocat.resources;

public final class R {

    public static final class drawable {
        public static final int anim_loading = 2131099731;
        public static final int loading_1 = 2131099781;
        public static final int loading_2 = 2131099782;
        public static final int loading_3 = 2131099783;
        public static final int loading_4 = 2131099784;
        public static final int loading_5 = 2131099785;
        public static final int loading_6 = 2131099786;
        public static final int loading_7 = 2131099787;
        public static final int loading_8 = 2131099788;
        public static final int loading_bg = 2131099789;
    }

    public static final class id {
        public static final int loading_frame = 2131165300;
        public static final int loading_progress = 2131165301;
    }

    public static final class layout {
        public static final int activity_load = 2131296283;
    }

    public static final class string {
        public static final int app_name = 2131427359;
        public static final int loadingTips = 2131427409;
    }
}
