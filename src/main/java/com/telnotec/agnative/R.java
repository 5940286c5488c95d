package com.telnotec.agnative;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_bg = 0x7f040007;
    public static int ic_launcher_fg = 0x7f040008;
    public static int ic_launcher_mono = 0x7f040009;
  }

  public static final class font {
    private font() {}
    public static int atkinson_next = 0x7f050000;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f090000;
  }

  public static final class string {
    private string() {}
    public static int account_type = 0x7f0a0000;
    /** Human-readable app name. */
    public static int app_name = 0x7f0a0002;
  }

  public static final class xml {
    private xml() {}
    public static int authenticator = 0x7f0d0000;
    public static int contacts = 0x7f0d0001;
    public static int shared_paths = 0x7f0d0002;
    public static int syncadapter = 0x7f0d0003;
  }
}
