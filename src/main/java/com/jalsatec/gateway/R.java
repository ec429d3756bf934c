package com.jalsatec.gateway;

/** Automatski generirano od AAPT alata — NE UREĐUJ RUČNO. */
public final class R {
  private R() {}

  public static final class color {
    public static int accent = 0x7f050019;
    public static int bad = 0x7f050022;
    public static int bad_soft = 0x7f050023;
    public static int bg = 0x7f050024;
    public static int brand = 0x7f050025;
    public static int brand_2 = 0x7f050026;
    public static int brand_soft = 0x7f050027;
    public static int ink = 0x7f050066;
    public static int line = 0x7f050067;
    public static int muted = 0x7f0502f6;
    public static int ok = 0x7f0502f9;
    public static int ok_soft = 0x7f0502fa;
    public static int panel = 0x7f0502fb;
    public static int warn = 0x7f050312;
    public static int warn_soft = 0x7f050313;

    private color() {}
  }

  public static final class drawable {
    public static int dot = 0x7f070087;
    public static int header_bg = 0x7f070088;
    public static int ic_launcher = 0x7f070093;
    public static int ic_launcher_background = 0x7f070094;
    public static int ic_launcher_foreground = 0x7f070095;
    public static int ic_logo_mark = 0x7f070096;
    public static int ic_stat = 0x7f07009f;

    private drawable() {}
  }

  public static final class id {
    public static int checks = 0x7f080063;
    public static int code = 0x7f08006a;
    public static int dot = 0x7f08008b;
    public static int footer = 0x7f0800b0;
    public static int headline = 0x7f0800bc;
    public static int info = 0x7f0800c9;
    public static int pair = 0x7f080136;
    public static int pair_box = 0x7f080137;
    public static int run_box = 0x7f080153;
    public static int server = 0x7f08016b;
    public static int sms_card = 0x7f080173;
    public static int sms_fix = 0x7f080174;
    public static int status = 0x7f08018a;
    public static int toggle = 0x7f0801b1;
    public static int unpair = 0x7f0801c3;
    public static int update_btn = 0x7f0801c5;
    public static int update_card = 0x7f0801c6;
    public static int update_text = 0x7f0801c7;
    public static int update_title = 0x7f0801c8;
    public static int version = 0x7f0801ca;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class string {
    public static int allow_sms = 0x7f0e001b;
    public static int app_name = 0x7f0e001d;
    public static int checklist = 0x7f0e002f;
    public static int code_hint = 0x7f0e0031;
    public static int pair_btn = 0x7f0e009e;
    public static int pair_help = 0x7f0e009f;
    public static int pair_title = 0x7f0e00a0;
    public static int server_hint = 0x7f0e00aa;
    public static int sms_off_steps = 0x7f0e00ad;
    public static int sms_off_text = 0x7f0e00ae;
    public static int sms_off_title = 0x7f0e00af;
    public static int tagline = 0x7f0e00b1;
    public static int this_phone = 0x7f0e00b2;
    public static int unpair = 0x7f0e00b3;
    public static int update_now = 0x7f0e00b4;

    private string() {}
  }

  public static final class style {
    public static int Body = 0x7f0f011f;
    public static int Card = 0x7f0f0120;
    public static int CardTitle = 0x7f0f0121;
    public static int CheckRow = 0x7f0f0125;
    public static int Theme_NHZ = 0x7f0f0278;

    private style() {}
  }
}
