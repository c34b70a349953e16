package com.xd.sdk.taptap.bridge.plus.moment;

public final class R {

  private R() {
  }
}
