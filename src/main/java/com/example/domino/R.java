package com.example.domino;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131296256;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131558400;
  }
}
