/*
 * Turns the permission keys from the SDK config into PermissionScopeConfig entries that carry
 * built-in descriptions, and turns the selected entries back into a key array. When the config
 * gives no keys, public_profile is used on its own.
 */
package com.xd.sdk.account.utils

import com.xd.sdk.common.utils.XDConfigManager
import kotlin.jvm.JvmStatic

object TapOneKeySignInHelper {
    private const val SCOPE_BASIC_INFO = "basic_info"
    private const val SCOPE_PUBLIC_PROFILE = "public_profile"
    private const val SCOPE_PHONE = "phone"
    private const val SCOPE_USER_FRIENDS = "user_friends"

    /**
     * Only these three scopes have a description; basic_info and any other key get null.
     */
    private val permissionConfig by lazy {
        mapOf(
            SCOPE_PUBLIC_PROFILE to "获得您的 TapTap 头像、昵称",
            SCOPE_PHONE to "获得您的 TapTap 手机号",
            SCOPE_USER_FRIENDS to "获得您的 TapTap 好友关系"
        )
    }

    @JvmStatic
    fun getXDConfigTapPermissionList(): Array<String> {
        // A null at any level of the config, or an empty list, gives just public_profile.
        return XDConfigManager.getInstance().xdConfig?.tapSdkConfig?.permissionList?.takeIf {
            it.isNotEmpty()
        }?.toTypedArray() ?: arrayOf(SCOPE_PUBLIC_PROFILE)
    }

    @JvmStatic
    fun getPermissionScopeConfigList(permissionKeyList: Array<String>? = getXDConfigTapPermissionList()): List<PermissionScopeConfig>? {
        if (permissionKeyList == null) return null

        // Example: ["public_profile", "phone", "x"] gives public_profile with isEnable false,
        // phone with its description, and x with a null description and false as the third
        // argument.
        return permissionKeyList.map {
            if (SCOPE_PUBLIC_PROFILE == it) {
                PermissionScopeConfig(it, permissionConfig[it], isEnable = false)
            } else {
                if (permissionConfig.containsKey(it)) {
                    PermissionScopeConfig(it, permissionConfig[it])
                } else {
                    PermissionScopeConfig(it, permissionConfig[it], false)
                }
            }
        }
    }

    @JvmStatic
    fun getSelectedPermissionsArray(permissionScopeConfigList: List<PermissionScopeConfig>?): Array<String>? {
        // A null list gives null; the keys keep the list order.
        return permissionScopeConfigList?.filter {
            it.isSelected
        }?.map {
            it.permissionKey
        }?.toTypedArray()
    }

    @JvmStatic
    fun isSingleBasicInfoPermission(): Boolean {
        // True only when the configured list is exactly one entry, basic_info.
        return getXDConfigTapPermissionList().size == 1 && getXDConfigTapPermissionList().contains(
            SCOPE_BASIC_INFO)
    }
}
