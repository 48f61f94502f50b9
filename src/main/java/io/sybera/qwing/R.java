package io.sybera.qwing;

public final class R {
  private R() {
    // Prevent instantiation
  }

  public static final class color {
    public static int ic_launcher_background = 2131099713;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131230838;

    public static int whisperx_branding = 2131230856;

    public static int whisperx_launch_background = 2131230857;

    public static int whisperx_logo_full = 2131230858;

    public static int whisperx_mark = 2131230859;

    public static int whisperx_splash_mark = 2131230860;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131689512;

    public static int default_web_client_id = 2131689535;

    public static int gcm_defaultSenderId = 2131689550;

    public static int google_api_key = 2131689554;

    public static int google_app_id = 2131689555;

    public static int google_crash_reporting_api_key = 2131689556;

    public static int google_storage_bucket = 2131689557;

    public static int project_id = 2131689619;

    private string() {}
  }

  public static final class style {
    public static int Theme_Qwing = 2131755286;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131886080;

    public static int network_security_config = 2131886081;

    private xml() {}
  }
}
