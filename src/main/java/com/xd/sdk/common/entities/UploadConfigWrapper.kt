/*
 * Data class that wraps a single XDConfig value.
 */
package com.xd.sdk.common.entities

import com.xd.sdk.common.XDConfig

data class UploadConfigWrapper(
  val xdConfig: XDConfig
)
