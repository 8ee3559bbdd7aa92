package com.thl.uni;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int fhad_bg_skip = 2131165342;
        public static int fhad_ic_back = 2131165343;
        public static int fhad_ic_delete = 2131165344;
        public static int fhad_img_tubiao = 2131165345;
        public static int fhad_layer_progressbar = 2131165346;
        public static int fhad_popup_img = 2131165347;
        public static int fhad_popup_img_green = 2131165348;
        public static int fhad_shape_circle_primary_bg = 2131165349;
        public static int fhad_shape_gray_50 = 2131165350;
        public static int fhad_shape_green_bg_6dp = 2131165351;
        public static int fhad_shape_orange_50 = 2131165352;
        public static int fhad_shape_red_6 = 2131165353;
        public static int fhad_shape_red_bg_6dp = 2131165354;
        public static int fhad_shape_white_30 = 2131165355;
        public static int fhad_shape_white_6 = 2131165356;

        private drawable() {
        }
    }

    public static final class id {
        public static int dialog_update_message = 2131230904;
        public static int fhad_dislike_custom = 2131230941;
        public static int fhad_iv_delete = 2131230942;
        public static int fhad_progress_bar = 2131230943;
        public static int fhad_rl_content = 2131230944;
        public static int fhad_title_back = 2131230945;
        public static int fhad_title_title = 2131230946;
        public static int fhad_tv_agree = 2131230947;
        public static int fhad_tv_agreement = 2131230948;
        public static int fhad_tv_agreement_title = 2131230949;
        public static int fhad_tv_dis_agree = 2131230950;
        public static int fhad_txt_message = 2131230951;
        public static int fhad_txt_progress_bar = 2131230952;
        public static int fhad_txt_title_back = 2131230953;
        public static int fhad_txt_title_title = 2131230954;
        public static int fhad_wv_show = 2131230955;
        public static int fl_content = 2131230966;
        public static int rl_content = 2131231178;
        public static int rl_content1 = 2131231179;
        public static int rl_toolbar = 2131231180;

        private id() {
        }
    }

    public static final class layout {
        public static int dialog_agreement = 2131427376;
        public static int dialog_permission_explain_layout = 2131427377;
        public static int fhad_activity_txt = 2131427379;
        public static int fhad_activity_web = 2131427380;
        public static int fhad_dialog_agreement = 2131427381;
        public static int fhad_dialog_agreement_1 = 2131427382;
        public static int fhad_dialog_agreement_2 = 2131427383;
        public static int fhad_dialog_agreement_3 = 2131427384;
        public static int fhad_dialog_agreement_4 = 2131427385;
        public static int fhad_dialog_agreement_5 = 2131427386;
        public static int fhad_dialog_agreement_x = 2131427387;
        public static int fhad_dialog_app_active_ad = 2131427388;
        public static int fhad_dialog_dislike = 2131427389;
        public static int fhad_interction_advert = 2131427390;
        public static int fhad_item_banner = 2131427391;
        public static int fhad_splash_advert = 2131427392;

        private layout() {
        }
    }

    public static final class string {
        public static int fhad_app_agreement = 2131820625;
        public static int fhad_app_agreement_update = 2131820626;
        public static int fhad_app_agreement_update_title = 2131820627;

        private string() {
        }
    }

    public static final class xml {
        public static int fhad_download_provider = 2132017152;
        public static int fhad_ttad_provider = 2132017153;

        private xml() {
        }
    }
}
