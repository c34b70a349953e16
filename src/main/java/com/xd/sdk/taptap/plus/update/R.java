package com.xd.sdk.taptap.plus.update;

public final class R {

  private R() {
  }
}
