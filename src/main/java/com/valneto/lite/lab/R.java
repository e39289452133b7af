package com.valneto.lite.lab;

public final class R {
  /** Drawable resources. */
  public static final class drawable {
    /** Launcher icon. */
    public static final int ic_launcher = 0x7f010000;
  }
  /** Style resources. */
  public static final class style {
    /** Application theme style. */
    public static final int AppTheme = 0x7f020000;
  }
}
