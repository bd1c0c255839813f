package com.example.seccondscreen;

public final class R {
    public static final class layout {
        public static final int activity_login   = 0x7f03_0000;
        public static final int item_login_input = 0x7f03_0001;
    }
    public static final class id {
        public static final int backBtn      = 0x7f02_0000;
        public static final int backRow      = 0x7f02_0001;
        public static final int segLogin     = 0x7f02_000a;
        public static final int segRegister  = 0x7f02_000b;
        public static final int formContainer= 0x7f02_0005;
        public static final int submitBtn    = 0x7f02_000c;
        public static final int footer       = 0x7f02_0004;
        public static final int segContainer = 0x7f02_0009;
        public static final int bannerText   = 0x7f02_0002;
        public static final int bannerWrap   = 0x7f02_0003;
        public static final int titleBig     = 0x7f02_000e;
        public static final int subtitle     = 0x7f02_000d;
        public static final int inputField   = 0x7f02_0007;
        public static final int inputAction  = 0x7f02_0006;
        public static final int logoWrap     = 0x7f02_0008;
    }
    public static final class drawable {
        public static final int logo             = 0x7f01_0000;
        public static final int yq_bg            = 0x7f01_0003;
        public static final int yq_seg_bg        = 0x7f01_0009;
        public static final int yq_seg_selected  = 0x7f01_000a;
        public static final int yq_input_bg      = 0x7f01_0006;
        public static final int yq_input_focused = 0x7f01_0007;
        public static final int yq_btn_primary   = 0x7f01_0004;
        public static final int yq_logo_bg       = 0x7f01_0008;
        public static final int yq_banner_err    = 0x7f01_0001;
        public static final int yq_banner_ok     = 0x7f01_0002;
        public static final int yq_code_btn      = 0x7f01_0005;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f04_0000;
    }
}
