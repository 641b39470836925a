package com.galrezo.exoplayer2;

public final class R {

  private R() {}

  public static final class font {

    private font() {}

    public static int tiresias = 0x7f090001;
  }

  public static final class id {

    private id() {}

    public static int exoplayer_view = 0x7f0a00bb;
  }

  public static final class string {

    private string() {}

    public static int app_name = 0x7f10001c;
  }
}
