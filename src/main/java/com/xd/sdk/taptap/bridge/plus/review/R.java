package com.xd.sdk.taptap.bridge.plus.review;

public final class R {

  private R() {
  }
}
