package io.vivi.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_splashscreen = 2131230827;
  }

  public static final class color {
    private color() {}

    public static int splashscreen_background = 2131099733;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689503;
    public static int custom_url_scheme = 2131689516;
    public static int package_name = 2131689531;
    public static int title_activity_main = 2131689686;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131492894;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher_vivi = 2131623938;
    public static int ic_launcher_vivi_background = 2131623939;
    public static int ic_launcher_vivi_foreground = 2131623940;
    public static int ic_launcher_vivi_monochrome = 2131623941;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131755013;
    public static int AppTheme_NoActionBar = 2131755014;
    public static int AppTheme_NoActionBarLaunch = 2131755015;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2131886080;
    public static int file_paths = 2131886081;
  }
}
