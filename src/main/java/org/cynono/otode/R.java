package org.cynono.otode;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int arrow=0x7f020000;
        public static final int file=0x7f020001;
        public static final int folder=0x7f020002;
        public static final int ic_menu_preferences=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int root=0x7f020005;
        public static final int up=0x7f020006;
    }
    public static final class id {
        public static final int arrow=0x7f070027;
        public static final int bc=0x7f070006;
        public static final int cont=0x7f070025;
        public static final int div=0x7f070007;
        public static final int empty=0x7f07002c;
        public static final int file=0x7f07000b;
        public static final int icon=0x7f070030;
        public static final int list=0x7f07002b;
        public static final int list_base=0x7f07002a;
        public static final int name=0x7f070023;
        public static final int name_dup_can=0x7f070022;
        public static final int name_dup_ren=0x7f070020;
        public static final int name_dup_rep=0x7f070021;
        public static final int p2p=0x7f070005;
        public static final int p_b=0x7f070004;
        public static final int path=0x7f070024;
        public static final int prog=0x7f07001f;
        public static final int prog_back=0x7f07001e;
        public static final int r_file_base=0x7f07001c;
        public static final int r_msg=0x7f070018;
        public static final int r_name=0x7f07001d;
        public static final int r_path=0x7f070016;
        public static final int r_scroll=0x7f07001a;
        public static final int r_text=0x7f07001b;
        public static final int r_text_base=0x7f070019;
        public static final int recv=0x7f070003;
        public static final int recv_base=0x7f070014;
        public static final int recv_start=0x7f070017;
        public static final int rem_dir=0x7f070033;
        public static final int s_file_base=0x7f07000f;
        public static final int s_msg=0x7f070013;
        public static final int s_path=0x7f070011;
        public static final int s_r=0x7f070001;
        public static final int s_scroll=0x7f07000d;
        public static final int s_text=0x7f07000e;
        public static final int s_text_base=0x7f07000c;
        public static final int save_dir=0x7f070015;
        public static final int scroll=0x7f070000;
        public static final int sel_dir=0x7f070028;
        public static final int sel_file=0x7f070010;
        public static final int send=0x7f070002;
        public static final int send_base=0x7f070008;
        public static final int send_start=0x7f070012;
        public static final int settings=0x7f070036;
        public static final int size=0x7f070031;
        public static final int sort=0x7f070029;
        public static final int t_f=0x7f070009;
        public static final int text=0x7f07000a;
        public static final int time=0x7f070032;
        public static final int title=0x7f070035;
        public static final int up=0x7f070026;
        public static final int upper=0x7f07002f;
        public static final int upper_base=0x7f07002d;
        public static final int upper_ttl=0x7f07002e;
        public static final int volume=0x7f070034;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int name_dup=0x7f030001;
        public static final int rename=0x7f030002;
        public static final int sel_file=0x7f030003;
        public static final int sel_file_item=0x7f030004;
        public static final int settings=0x7f030005;
        public static final int sort_item=0x7f030006;
        public static final int upper_item=0x7f030007;
        public static final int upper_item_root=0x7f030008;
    }
    public static final class menu {
        public static final int option_menu=0x7f060000;
    }
    public static final class array {
        public static final int sort=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int aud_in_ini=0x7f050027;
        public static final int aud_out_err=0x7f050028;
        public static final int aud_out_ini=0x7f050026;
        public static final int bc1=0x7f050005;
        public static final int bc2=0x7f050006;
        public static final int can=0x7f050034;
        public static final int create_err=0x7f05001a;
        public static final int dir_not_found=0x7f050018;
        public static final int dir_read_only=0x7f050019;
        public static final int empty=0x7f050011;
        public static final int err=0x7f050032;
        public static final int file=0x7f050008;
        public static final int file_a=0x7f05002c;
        public static final int file_d=0x7f05002d;
        public static final int file_not_found=0x7f050014;
        public static final int file_not_sel=0x7f050013;
        public static final int file_sep=0x7f050043;
        public static final int name=0x7f05000b;
        public static final int name_dup_can=0x7f05003e;
        public static final int name_dup_can_exp=0x7f05003f;
        public static final int name_dup_msg=0x7f050039;
        public static final int name_dup_ren=0x7f05003a;
        public static final int name_dup_ren_exp=0x7f05003b;
        public static final int name_dup_rep=0x7f05003c;
        public static final int name_dup_rep_exp=0x7f05003d;
        public static final int name_dup_ttl=0x7f050038;
        public static final int name_empty=0x7f050041;
        public static final int rename=0x7f050040;
        public static final int ok=0x7f050033;
        public static final int p2p1=0x7f050003;
        public static final int p2p2=0x7f050004;
        public static final int read_err=0x7f050017;
        public static final int read_only=0x7f050016;
        public static final int recv=0x7f050002;
        public static final int recv_aborted=0x7f050025;
        public static final int recv_cancelled=0x7f050020;
        public static final int recv_com_err=0x7f050023;
        public static final int recv_complete=0x7f05001e;
        public static final int recv_start=0x7f05000e;
        public static final int recv_stop=0x7f05000f;
        public static final int recv_waiting=0x7f05001c;
        public static final int rem_dir=0x7f050036;
        public static final int ren_err=0x7f050045;
        public static final int rename_dup=0x7f050044;
        public static final int rep_err=0x7f050046;
        public static final int retrying=0x7f050021;
        public static final int save_dir=0x7f05000a;
        public static final int sel=0x7f050029;
        public static final int sel_dir=0x7f050010;
        public static final int sel_file=0x7f050009;
        public static final int send=0x7f050001;
        public static final int send_aborted=0x7f050024;
        public static final int send_cancelled=0x7f05001f;
        public static final int send_com_err=0x7f050022;
        public static final int send_complete=0x7f05001d;
        public static final int send_start=0x7f05000c;
        public static final int send_stop=0x7f05000d;
        public static final int settings=0x7f050035;
        public static final int size_a=0x7f05002e;
        public static final int size_d=0x7f05002f;
        public static final int sort=0x7f05002b;
        public static final int text=0x7f050007;
        public static final int text_empty=0x7f050012;
        public static final int time_a=0x7f050030;
        public static final int time_d=0x7f050031;
        public static final int unchanged=0x7f050042;
        public static final int unmounted=0x7f050015;
        public static final int upper=0x7f05002a;
        public static final int volume=0x7f050037;
        public static final int write_err=0x7f05001b;
    }
}
