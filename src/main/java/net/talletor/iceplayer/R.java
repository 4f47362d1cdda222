package net.talletor.iceplayer;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int Lic_BK=0x7f080005;
        public static final int List_BK=0x7f080002;
        public static final int Result_BK=0x7f080006;
        public static final int Tip_TC=0x7f080003;
        public static final int Title_BK=0x7f080000;
        public static final int Title_BK2=0x7f080004;
        public static final int Title_TC=0x7f080001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int file=0x7f020000;
        public static final int folder=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int main_bk=0x7f020003;
    }
    public static final class id {
        public static final int action_settings=0x7f0a0020;
        public static final int appName=0x7f0a0001;
        public static final int btnPost=0x7f0a0014;
        public static final int btnQuery=0x7f0a0015;
        public static final int btnSave=0x7f0a0017;
        public static final int btnVerify=0x7f0a0016;
        public static final int button1=0x7f0a0011;
        public static final int button2=0x7f0a0013;
        public static final int ckbAutoFull=0x7f0a0018;
        public static final int ckbFast=0x7f0a001a;
        public static final int ckbFill=0x7f0a0019;
        public static final int file_name=0x7f0a001e;
        public static final int icelist=0x7f0a0003;
        public static final int icon=0x7f0a001d;
        public static final int licInput=0x7f0a000b;
        public static final int logo=0x7f0a0000;
        public static final int macInput=0x7f0a000c;
        public static final int macLabel=0x7f0a000e;
        public static final int nameInput=0x7f0a000a;
        public static final int nameLabel=0x7f0a000f;
        public static final int phoneInput=0x7f0a0008;
        public static final int phoneLabel=0x7f0a0009;
        public static final int rootDir=0x7f0a000d;
        public static final int rootInput=0x7f0a0010;
        public static final int setButton=0x7f0a0004;
        public static final int spSpinner=0x7f0a0005;
        public static final int textView1=0x7f0a001b;
        public static final int tip=0x7f0a0007;
        public static final int upButton=0x7f0a0002;
        public static final int update_progress=0x7f0a001f;
        public static final int verView=0x7f0a001c;
        public static final int video=0x7f0a0006;
        public static final int xResult=0x7f0a0012;
    }
    public static final class layout {
        public static final int ice_player=0x7f030000;
        public static final int ice_setting=0x7f030001;
        public static final int line=0x7f030002;
        public static final int softupdate_progress=0x7f030003;
    }
    public static final class menu {
        public static final int ice_player=0x7f090000;
    }
    public static final class raw {
        public static final int welcome=0x7f040000;
    }
    public static final class string {
        public static final int Copyright=0x7f06001d;
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int auto_full=0x7f06001b;
        public static final int back_string=0x7f060003;
        public static final int check_string=0x7f06001a;
        public static final int current_string=0x7f060011;
        public static final int dir_string=0x7f06000f;
        public static final int fast_speed=0x7f06001c;
        public static final int full_string=0x7f060012;
        public static final int hello_world=0x7f060002;
        public static final int lic_string=0x7f060010;
        public static final int mac=0x7f060006;
        public static final int name_string=0x7f06000e;
        public static final int post_string=0x7f060009;
        public static final int query_string=0x7f06000a;
        public static final int root_string=0x7f06000c;
        public static final int save_string=0x7f06000b;
        public static final int set_string=0x7f060004;
        public static final int soft_update_cancel=0x7f060019;
        public static final int soft_update_info=0x7f060015;
        public static final int soft_update_later=0x7f060017;
        public static final int soft_update_no=0x7f060013;
        public static final int soft_update_title=0x7f060014;
        public static final int soft_update_updatebtn=0x7f060016;
        public static final int soft_updating=0x7f060018;
        public static final int user_name=0x7f060007;
        public static final int user_phone=0x7f060008;
        public static final int verify_string=0x7f06000d;
        public static final int waiting=0x7f060005;
    }
    public static final class style {

        public static final int AppBaseTheme=0x7f070000;

        public static final int AppTheme=0x7f070001;
    }
}
