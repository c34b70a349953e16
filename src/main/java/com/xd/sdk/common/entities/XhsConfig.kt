/*
 * Gson-mapped config holding the nullable Android app id read from app_id_android.
 */
package com.xd.sdk.common.entities

import com.google.gson.annotations.SerializedName

data class XhsConfig(@SerializedName("app_id_android") val appId: String?)
