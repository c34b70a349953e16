package com.xd.sdk.taptap.wrapper;

public final class R {

  private R() {
  }
}
