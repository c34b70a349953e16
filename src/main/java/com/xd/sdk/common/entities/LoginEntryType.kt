package com.xd.sdk.common.entities;

/**
 * 登录方式：type 为服务端的登录类型编号，name 为登录方式名称
 */
public enum LoginEntryType {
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

    private final int type;
    private final String entryName;

    LoginEntryType(int type, String entryName) {
        this.type = type;
        this.entryName = entryName;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return entryName;
    }

    /**
     * 按名称查找（忽略大小写），找不到时返回 null
     */
    public static LoginEntryType getLoginEntryTypeByName(String name) {
        for (LoginEntryType t : values()) {
            if (t.entryName.equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }
}
