package expo.modules.vauandroidcall;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_incoming_answer = 0x7f080191;
    public static int ic_incoming_decline = 0x7f080192;
  }

  public static final class color {
    private color() {}
    public static int incoming_call_bg = 0x7f060081;
    public static int incoming_call_answer = 0x7f060080;
    public static int incoming_call_decline = 0x7f060082;
    public static int incoming_call_pulse = 0x7f060083;
    public static int incoming_call_text_primary = 0x7f060084;
    public static int incoming_call_text_secondary = 0x7f060085;
  }

  public static final class string {
    private string() {}
    public static int incoming_call_channel_name = 0x7f1300e2;
    public static int active_call_channel_name = 0x7f13001d;
    public static int incoming_call_answer = 0x7f1300e1;
    public static int incoming_call_decline = 0x7f1300e3;
    public static int active_call_title = 0x7f13001e;
    public static int incoming_call_title_audio = 0x7f1300e6;
    public static int incoming_call_title_video = 0x7f1300e7;
    public static int incoming_call_subtitle_audio = 0x7f1300e4;
    public static int incoming_call_subtitle_video = 0x7f1300e5;
  }
}
