package com.obvilor.riven;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
