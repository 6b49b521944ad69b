package com.prirenor.starlinktracker;

/**
 * Class containing references to Android resources (like layouts, strings) used at runtime.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int space_black = 2131034197;
    public static int splash_bg = 2131034198;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165286;
    public static int ic_launcher_foreground = 2131165287;
    public static int ic_launcher_monochrome = 2131165288;
    public static int widget_bg = 2131165323;
    private drawable() {}
  }

  public static final class id {
    public static int dome_detail = 2131230807;
    public static int dome_image = 2131230808;
    public static int dome_root = 2131230809;
    public static int dome_time = 2131230810;
    public static int dome_title = 2131230811;
    public static int launch_name = 2131230844;
    public static int launch_root = 2131230845;
    public static int launch_timer = 2131230846;
    public static int launch_when = 2131230847;
    public static int widget_detail = 2131230938;
    public static int widget_root = 2131230939;
    public static int widget_sky = 2131230940;
    public static int widget_time = 2131230941;
    public static int widget_title = 2131230942;
    private id() {}
  }

  public static final class layout {
    public static int widget_launch = 2131427372;
    public static int widget_next_pass = 2131427373;
    public static int widget_sky_dome = 2131427374;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131558428;
    public static int dome_widget_description = 2131558441;
    public static int dome_widget_label = 2131558442;
    public static int launch_widget_description = 2131558446;
    public static int launch_widget_label = 2131558447;
    public static int widget_description = 2131558528;
    private string() {}
  }

  public static final class style {
    public static int Theme_StarlinkTracker = 2131624206;
    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131755008;
    public static int launch_widget_info = 2131755009;
    public static int next_pass_widget_info = 2131755010;
    public static int sky_dome_widget_info = 2131755011;
    private xml() {}
  }
}
