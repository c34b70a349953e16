package com.xd.sdk.taptap.bridge.plus.license;

public final class R {

  private R() {
  }
}
