/*
 * Source-retained annotation whose companion holds the web action codes CLOSE and MESSAGE.
 */
package com.xd.sdk.common.entities

@Retention(AnnotationRetention.SOURCE)
annotation class WebActionType {
  companion object {
    const val CLOSE = 0
    const val MESSAGE = 1
  }
}
