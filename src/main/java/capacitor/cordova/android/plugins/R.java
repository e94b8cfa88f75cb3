package capacitor.cordova.android.plugins;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_action_next_item = 0x7f08005c;
    public static int ic_action_previous_item = 0x7f08005d;
    public static int ic_action_remove = 0x7f08005e;
    public static int ic_notification_icon = 0x7f08006a;

    private drawable() {}
  }

  public static final class xml {
    public static int sharing_paths = 0x7f120003;

    private xml() {}
  }
}
