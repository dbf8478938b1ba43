package com.obrinex.sdk;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int logo=0x7f020001;
    }
    public static final class id {
        public static final int call_bottom_btn_left=0x7f050009;
        public static final int call_bottom_btn_right=0x7f05000a;
        public static final int call_bottom_btn_single=0x7f05000b;
        public static final int call_bottom_overlay=0x7f050008;
        public static final int call_camerapreview=0x7f050001;
        public static final int call_middle_overlay=0x7f050005;
        public static final int call_mute_btn=0x7f050006;
        public static final int call_name_text=0x7f050003;
        public static final int call_remotevideoview=0x7f050000;
        public static final int call_speaker_btn=0x7f050007;
        public static final int call_status_text=0x7f050004;
        public static final int call_top_overlay=0x7f050002;
        public static final int call_touchlockoverlay=0x7f05000c;
        public static final int main_account_text=0x7f05000d;
        public static final int main_call_video_button=0x7f050012;
        public static final int main_call_voice_button=0x7f050013;
        public static final int main_callee_text=0x7f050011;
        public static final int main_callee_text_label=0x7f050010;
        public static final int main_caller_pass_text=0x7f05000f;
        public static final int main_caller_text=0x7f05000e;
        public static final int main_login_button=0x7f050014;
    }
    public static final class layout {
        public static final int call=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int cls_poll_interval=0x7f040006;
        public static final int default_cls=0x7f040002;
        public static final int hello=0x7f040000;
        public static final int isCallerQueues=0x7f040003;
        public static final int servicename=0x7f040005;
        public static final int text_partner=0x7f040004;
    }
}
