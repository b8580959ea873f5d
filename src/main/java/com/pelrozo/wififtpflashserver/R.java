package com.pelrozo.wififtpflashserver;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_notification_bar = 2131230981;
    public static int ic_stat_wifi = 2131230982;
    public static int launch_background = 2131230983;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 2131951812;
    public static int NormalTheme = 2131951813;
  }

  public static final class xml {
    private xml() {}

    public static int filepaths = 2132082689;
  }
}
