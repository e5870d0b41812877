package cloud.welviren.player;

public final class R {
  private R() {}

  public static final class animator {
    private animator() {}

    public static int btn_lift = 0x7f010000;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner = 0x7f020000;

    public static int bg_night = 0x7f020001;

    public static int btn_primary = 0x7f020002;

    public static int btn_tonal = 0x7f020003;

    public static int card_glass = 0x7f020004;

    public static int ic_app = 0x7f020005;

    public static int ic_app_bg = 0x7f020006;

    public static int ic_app_fg = 0x7f020007;

    public static int ic_done = 0x7f020008;

    public static int input_bg = 0x7f020009;

    public static int step_pill_off = 0x7f02000a;

    public static int step_pill_on = 0x7f02000b;
  }

  public static final class id {
    private id() {}

    public static int back2_button = 0x7f030000;

    public static int back3_button = 0x7f030001;

    public static int continue2_button = 0x7f030002;

    public static int done_url = 0x7f030003;

    public static int dot1 = 0x7f030004;

    public static int dot2 = 0x7f030005;

    public static int dot3 = 0x7f030006;

    public static int exit_button = 0x7f030007;

    public static int home_button = 0x7f030008;

    public static int overlay_button = 0x7f030009;

    public static int save_button = 0x7f03000a;

    public static int setup_hint = 0x7f03000b;

    public static int start_button = 0x7f03000c;

    public static int step1 = 0x7f03000d;

    public static int step2 = 0x7f03000e;

    public static int step3 = 0x7f03000f;

    public static int step_label = 0x7f030010;

    public static int url_input = 0x7f030011;

    public static int url_preview = 0x7f030012;
  }

  public static final class layout {
    private layout() {}

    public static int setup = 0x7f040000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f050000;
  }

  public static final class string {
    private string() {}

    public static int address_label = 0x7f060000;

    public static int app_name = 0x7f060001;

    public static int back_btn = 0x7f060002;

    public static int boot_help = 0x7f060003;

    public static int boot_important = 0x7f060004;

    public static int boot_section = 0x7f060005;

    public static int continue_btn = 0x7f060006;

    public static int default_server = 0x7f060007;

    public static int exit = 0x7f060008;

    public static int home_disable = 0x7f060009;

    public static int home_enable = 0x7f06000a;

    public static int overlay_grant = 0x7f06000b;

    public static int overlay_granted = 0x7f06000c;

    public static int save = 0x7f06000d;

    public static int setup_cleartext_warning = 0x7f06000e;

    public static int setup_hint = 0x7f06000f;

    public static int setup_invalid = 0x7f060010;

    public static int setup_placeholder = 0x7f060011;

    public static int setup_title = 0x7f060012;

    public static int start_btn = 0x7f060013;

    public static int step3_body = 0x7f060014;

    public static int step3_title = 0x7f060015;

    public static int step_of = 0x7f060016;

    public static int unreachable_clock = 0x7f060017;

    public static int unreachable_dns = 0x7f060018;

    public static int unreachable_facts = 0x7f060019;

    public static int unreachable_http = 0x7f06001a;

    public static int unreachable_no_ip = 0x7f06001b;

    public static int unreachable_offline = 0x7f06001c;

    public static int unreachable_other = 0x7f06001d;

    public static int unreachable_refused = 0x7f06001e;

    public static int unreachable_retry = 0x7f06001f;

    public static int unreachable_timeout = 0x7f060020;

    public static int unreachable_title = 0x7f060021;

    public static int unreachable_trust = 0x7f060022;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f070000;
  }
}
