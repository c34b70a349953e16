package com.xd.sdk.payment;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int selector_pay_channel_button_bg = 2131165371;
        public static int icon_wxpay = 2131165352;
        public static int icon_union_pay = 2131165348;
        public static int icon_order_expired_tips = 2131165339;
        public static int icon_refund_warning_tips = 2131165345;
        public static int icon_alipay = 2131165329;
        public static int icon_wechat_scan = 2131165351;
        public static int xdg_shape_cn_pay_scan_qrcode_outline_1dp = 2131165562;
        public static int logo_tap_payment = 2131165353;
        public static int icon_alipay_scan = 2131165330;
        public static int shape_bg_pay_method_recommend_flag = 2131165373;
        public static int shape_solid_fafafa_corner_top_6dp = 2131165375;
        public static int xdg_repay_button_bg = 2131165559;


        private drawable() {
        }
    }

    public static final class id {
        public static int btn_pay_confirm = 2131296341;
        public static int netErrorView = 2131296488;
        public static int netErrorTextView = 2131296487;
        public static int web_container = 2131296699;
        public static int orderIdTextView = 2131296500;
        public static int priceTextView = 2131296503;
        public static int repayTextView = 2131296511;
        public static int iv_close = 2131296430;
        public static int tv_title = 2131296639;
        public static int tv_cancel_button = 2131296596;
        public static int tv_confirm_button = 2131296599;
        public static int tv_content = 2131296600;
        public static int iv_pay_channel_logo = 2131296442;
        public static int ll_pay_channel_container = 2131296468;
        public static int tv_pay_channel_name = 2131296620;
        public static int containerWebView = 2131296376;
        public static int ll_web_error = 2131296482;
        public static int tv_error_tips = 2131296610;
        public static int tv_price = 2131296623;
        public static int tv_product_name_title = 2131296625;
        public static int iv_ios_refund_warning_tips = 2131296437;
        public static int ll_order_expired_tips = 2131296467;
        public static int ll_title_container = 2131296478;
        public static int tv_recommend_flag = 2131296627;
        public static int iv_pay_qr_code = 2131296443;
        public static int ll_content_container = 2131296458;
        public static int tv_open_scan_pay_title = 2131296618;


        private id() {
        }
    }

    public static final class layout {
        public static int dialog_inline_web_pay = 2131492909;
        public static int dialog_cn_scan_qr_code_pay = 2131492908;
        public static int xdg_dialog_web_pay_cn = 2131492972;
        public static int dialog_payment_result_confirm = 2131492911;
        public static int dialog_checkout = 2131492907;
        public static int xdg_pay_itemview_refund_product = 2131492976;
        public static int xdg_pay_itemview_ios_refund_remind = 2131492975;
        public static int xdg_pay_item_cn_native_pay_channel = 2131492974;

        private layout() {
        }
    }

}
