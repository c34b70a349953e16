package com.xd.sdk.taptap.plus.review;

public final class R {

  private R() {
  }
}
