package com.xd.sdk.taptap.plus.license;

public final class R {

  private R() {
  }
}
