/*
 * Login methods, each pairing the server's numeric type with a display name used for lookup by
 * name.
 */
package com.xd.sdk.common.entities

/**
 * 登录方式：type 为服务端的登录类型编号，name 为登录方式名称
 */
enum class LoginEntryType(@JvmField val type: Int, private val entryName: String) {
  DEFAULT(-1, "Default"),
  GUEST(0, "Guest"),
  TAP_TAP(5, "TapTap"),
  APPLE(6, "Apple"),
  GOOGLE(7, "Google"),
  FACEBOOK(8, "Facebook"),
  LINE(9, "Line"),
  TWITTER(10, "Twitter"),
  STEAM(11, "Steam"),
  PHONE(12, "Phone"),
  EMAIL(13, "Email");

  fun getType(): Int {
    return type
  }

  /**
   * Returns entryName, such as "TapTap", not the constant name TAP_TAP.
   */
  fun getName(): String {
    return entryName
  }

  companion object {
    /**
     * 按名称查找（忽略大小写），找不到时返回 null
     */
    @JvmStatic
    fun getLoginEntryTypeByName(name: String?): LoginEntryType? {
      // The match is on entryName, ignoring case: "tAPtAP" finds TAP_TAP. A null or unknown name
      // returns null.
      for (t in values()) {
        if (t.entryName.equals(name, ignoreCase = true)) {
          return t
        }
      }
      return null
    }
  }
}
