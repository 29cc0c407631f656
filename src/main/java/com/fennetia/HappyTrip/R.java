package com.fennetia.HappyTrip;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int background_clear=0x7f020001;
        public static final int btn=0x7f020002;
        public static final int btn_normal=0x7f020003;
        public static final int btn_pressed=0x7f020004;
        public static final int btn_progress=0x7f020005;
        public static final int icon=0x7f020006;
        public static final int progress=0x7f020007;
    }
    public static final class id {
        public static final int back=0x7f070001;
        public static final int cache_desc=0x7f070008;
        public static final int cancel=0x7f07000e;
        public static final int download_cache=0x7f070007;
        public static final int download_progress=0x7f070005;
        public static final int downloading=0x7f070006;
        public static final int log=0x7f070003;
        public static final int message=0x7f07000b;
        public static final int progressBar=0x7f070002;
        public static final int progress_layout=0x7f070004;
        public static final int rate=0x7f07000c;
        public static final int rateLater=0x7f07000d;
        public static final int root=0x7f070000;
        public static final int sd_desc=0x7f07000a;
        public static final int start_game_sd=0x7f070009;
    }
    public static final class layout {
        public static final int activity_my_updater=0x7f030000;
        public static final int appirater=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int rate_title=0x7f060001;
        public static final int rate_message=0x7f060002;
        public static final int rate=0x7f060003;
        public static final int rate_later=0x7f060004;
        public static final int rate_cancel=0x7f060005;
        public static final int download_cache=0x7f060006;
        public static final int downloading_cache=0x7f060007;
        public static final int cache_desc=0x7f060008;
        public static final int start_game_sd=0x7f060009;
        public static final int sd_desc=0x7f06000a;
        public static final int checkig_files=0x7f06000b;
        public static final int network_error=0x7f06000c;
        public static final int downloading_error=0x7f06000d;
        public static final int sd_error=0x7f06000e;
        public final static int remove_ads_sku = 0x7f06000f;
        public final static int market_url = 0x7f060010;
        public final static int forpda = 0x7f060011;
        public final static int download = 0x7f060012;
        public final static int cancel = 0x7f060013;
    }
    public static final class style {
        public static final int AppraterDialog=0x7f050000;
        public static final int AppraterDialogTitle=0x7f050001;
        public static final int DialogWindowTitle=0x7f050002;
    }
    public static final class xml {
        public static final int assets_320_480=0x7f040000;
        public static final int assets_480_854=0x7f040001;
        public static final int assets_540_960=0x7f040002;
        public static final int assets_600_1004=0x7f040003;
        public static final int assets_640_960=0x7f040004;
        public static final int assets_720_1280=0x7f040005;
        public static final int assets_768_1024=0x7f040006;
    }
}
