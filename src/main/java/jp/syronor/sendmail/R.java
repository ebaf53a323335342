package jp.syronor.sendmail;

public final class R {
    public static final class string {
        public static final int sm_button_cancel=0x7f050027;
        public static final int sm_button_faq=0x7f050026;
        public static final int sm_button_inquiry=0x7f050025;
        public static final int sm_dialog_body=0x7f050023;
        public static final int sm_dialog_title=0x7f050024;
        public static final int sm_faq_url=0x7f050029;
        public static final int sm_mail_body=0x7f050028;
    }
}
