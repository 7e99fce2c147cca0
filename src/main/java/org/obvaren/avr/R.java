package org.obvaren.avr;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int font=0x7f050001;
        public static final int splash_bg=0x7f050000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int backn=0x7f020000;
        public static final int backp=0x7f020001;
        public static final int backs=0x7f020002;
        public static final int deln=0x7f020003;
        public static final int delp=0x7f020004;
        public static final int dels=0x7f020005;
        public static final int exit=0x7f020006;
        public static final int index=0x7f020007;
        public static final int logo=0x7f020008;
        public static final int nextn=0x7f020009;
        public static final int nextp=0x7f02000a;
        public static final int nexts=0x7f02000b;
        public static final int resn=0x7f02000c;
        public static final int resp=0x7f02000d;
        public static final int ress=0x7f02000e;
        public static final int search=0x7f02000f;
        public static final int splash=0x7f020010;
        public static final int union=0x7f020011;
    }
    public static final class id {
        public static final int action_settings=0x7f0a0006;
        public static final int get_web=0x7f0a0002;
        public static final int logo=0x7f0a0005;
        public static final int parent=0x7f0a0001;
        public static final int splashContainer=0x7f0a0004;
        public static final int update_progress=0x7f0a0003;
        public static final int webView=0x7f0a0000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int browsers_get=0x7f030001;
        public static final int softupdate_progress=0x7f030002;
        public static final int splash=0x7f030003;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class string {
        public static final int action_settings=0x7f070001;
        public static final int app_name=0x7f070000;
        public static final int cached_dialog_cancelBtn=0x7f070011;
        public static final int cached_dialog_clearBtn=0x7f070010;
        public static final int cached_dialog_title=0x7f07000f;
        public static final int common_exit_app=0x7f070015;
        public static final int common_exit_msg=0x7f070012;
        public static final int common_new_message=0x7f070016;
        public static final int common_return_msg=0x7f070013;
        public static final int common_search_msg=0x7f070014;
        public static final int contentDescription=0x7f070002;
        public static final int exit_dialog_cancelBtn=0x7f070019;
        public static final int exit_dialog_msg=0x7f070017;
        public static final int exit_dialog_okbtn=0x7f070018;
        public static final int soft_update_cancel=0x7f07000b;
        public static final int soft_update_info=0x7f070007;
        public static final int soft_update_later=0x7f070009;
        public static final int soft_update_no=0x7f070005;
        public static final int soft_update_title=0x7f070006;
        public static final int soft_update_updatebtn=0x7f070008;
        public static final int soft_updating=0x7f07000a;
        public static final int wireless_controls_summary=0x7f070003;
        public static final int wireless_controls_title=0x7f070004;
        public static final int wireless_dialog_cancelBtn=0x7f07000e;
        public static final int wireless_dialog_settingBtn=0x7f07000d;
        public static final int wireless_dialog_title=0x7f07000c;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
    public static final class xml {
        public static final int config=0x7f040000;
    }
}
