/*
 * Holds integer resource identifiers, grouped by resource type in nested holder classes, which the
 * quick-capture classes pass to setContentView, findViewById, setText, Toast and RemoteViews. Each
 * holder has only a private constructor, so it is never instantiated and its fields are reached
 * statically, as in AppResources.id.quick_capture_send.
 */
package com.renralix.mobile;

public final class AppResources {
  private AppResources() {}
  /**
   * The nested class names are lowercase so references read as AppResources.type.name.
   */
  public static final class color {
    private color() {}
    public static int ic_launcher_background = 2131099747;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 2131230869;
    public static int ic_launcher_foreground = 2131230870;
    public static int ic_launcher_qa = 2131230871;
    public static int quick_capture_surface = 2131230955;
    public static int splash = 2131230956;
  }
  /**
   * These ids are looked up in the inflated quick_capture_activity and quick_capture_widget
   * layouts; an id absent from the layout makes findViewById return null.
   */
  public static final class id {
    private id() {}
    public static int quick_capture_close = 2131296584;
    public static int quick_capture_error = 2131296585;
    public static int quick_capture_input = 2131296586;
    public static int quick_capture_panel = 2131296587;
    public static int quick_capture_root = 2131296588;
    public static int quick_capture_send = 2131296589;
    public static int quick_capture_widget_entry = 2131296590;
  }
  /**
   * quick_capture_activity is the content view of QuickCaptureActivity, and quick_capture_widget
   * is the RemoteViews layout of QuickCaptureWidget.
   */
  public static final class layout {
    private layout() {}
    public static int activity_main = 2131492892;
    public static int quick_capture_activity = 2131492972;
    public static int quick_capture_widget = 2131492973;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_background = 2131623937;
    public static int ic_launcher_foreground = 2131623938;
    public static int ic_launcher_round = 2131623939;
  }
  /**
   * String ids are passed as resource references, so TextView.setText and Toast.makeText resolve
   * them to text rather than printing the number.
   */
  public static final class string {
    private string() {}
    public static int app_name = 2131755036;
    public static int custom_url_scheme = 2131755056;
    public static int package_name = 2131755177;
    public static int quick_capture_close = 2131755183;
    public static int quick_capture_empty = 2131755184;
    public static int quick_capture_failure = 2131755185;
    public static int quick_capture_hint = 2131755186;
    public static int quick_capture_open_app = 2131755187;
    public static int quick_capture_saved = 2131755188;
    public static int quick_capture_send = 2131755189;
    public static int quick_capture_setup = 2131755190;
    public static int quick_capture_widget_name = 2131755191;
    public static int title_activity_main = 2131755199;
    public static int todo_reminder_channel_description = 2131755200;
    public static int todo_reminder_channel_name = 2131755201;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 2131820555;
    public static int AppTheme_NoActionBar = 2131820556;
    public static int AppTheme_NoActionBarLaunch = 2131820557;
    public static int AppTheme_QuickCapture = 2131820558;
  }
  public static final class xml {
    private xml() {}
    public static int config = 2131951616;
    public static int file_paths = 2131951617;
    public static int quick_capture_widget_info = 2131951618;
    public static int website_update_paths = 2131951619;
  }
}
