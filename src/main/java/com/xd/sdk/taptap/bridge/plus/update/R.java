package com.xd.sdk.taptap.bridge.plus.update;

public final class R {

  private R() {
  }
}
