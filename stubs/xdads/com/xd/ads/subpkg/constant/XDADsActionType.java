// Stand-in for the ads attribution SDK's action types (see XDADs).
package com.xd.ads.subpkg.constant;

public enum XDADsActionType {
    REGISTER,
    LOGIN,
    USER_UNIQUE_ID,
    PURCHASE
}
