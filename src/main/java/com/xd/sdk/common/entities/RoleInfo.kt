/*
 * Immutable role record with nullable strings and an Int level, made through newBuilder(), chained
 * setters and build(), or restored from a Parcel through CREATOR; writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.xd.sdk.common.entities

import android.os.Parcel
import android.os.Parcelable

class RoleInfo : Parcelable {
  val roleId: String?
  val roleName: String?
  val roleLevel: Int
  val serverId: String?
  val extra: String?

  constructor(parcel: Parcel) {
    roleId = parcel.readString()
    roleName = parcel.readString()
    roleLevel = parcel.readInt()
    serverId = parcel.readString()
    extra = parcel.readString()
  }

  private constructor(builder: Builder) {
    roleId = builder.roleId
    roleName = builder.roleName
    roleLevel = builder.roleLevel
    serverId = builder.serverId
    extra = builder.extra
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(roleId)
    parcel.writeString(roleName)
    parcel.writeInt(roleLevel)
    parcel.writeString(serverId)
    parcel.writeString(extra)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<RoleInfo> = object : Parcelable.Creator<RoleInfo> {
      override fun createFromParcel(parcel: Parcel): RoleInfo {
        return RoleInfo(parcel)
      }

      override fun newArray(size: Int): Array<RoleInfo?> {
        return arrayOfNulls(size)
      }
    }

    @JvmStatic
    fun newBuilder(): Builder {
      return Builder()
    }
  }

  class Builder {
    internal var roleId: String? = null
    internal var roleName: String? = null
    /**
     * Level stays 0 if setRoleLevel is never called; the strings stay null.
     */
    internal var roleLevel = 0
    internal var serverId: String? = null
    internal var extra: String? = null

    fun setRoleId(roleId: String?): Builder {
      this.roleId = roleId
      return this
    }

    fun setRoleName(roleName: String?): Builder {
      this.roleName = roleName
      return this
    }

    fun setRoleLevel(roleLevel: Int): Builder {
      this.roleLevel = roleLevel
      return this
    }

    fun setServerId(serverId: String?): Builder {
      this.serverId = serverId
      return this
    }

    fun setExtra(extra: String?): Builder {
      this.extra = extra
      return this
    }

    /**
     * Copies the current values, so later setter calls leave already built instances unchanged.
     */
    fun build(): RoleInfo {
      return RoleInfo(this)
    }
  }
}
