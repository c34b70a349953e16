package com.xd.sdk.taptap.plus.moment;

public final class R {

  private R() {
  }
}
