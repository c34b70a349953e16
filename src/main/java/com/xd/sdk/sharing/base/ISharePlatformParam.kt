/*
 * Sealed, Parcelable share parameters, each naming the platform it targets.
 */
package com.xd.sdk.sharing.base

import android.os.Parcelable

sealed interface ISharePlatformParam : Parcelable {
    val platform: SharePlatformType
}
