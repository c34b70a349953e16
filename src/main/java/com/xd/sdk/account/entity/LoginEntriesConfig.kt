/*
 * Holds an ordered list of LoginEntryType and makes it Parcelable by hand. Writing stores the
 * count followed by each constant's name, and reading rebuilds the list in the same order, so the
 * order survives the round trip.
 */
package com.xd.sdk.account.entity

import android.os.Parcel
import android.os.Parcelable

import com.xd.sdk.common.entities.LoginEntryType

/**
 * The login entries a login picker offers, in order; passed to it in a Bundle.
 */
class LoginEntriesConfig : Parcelable {
    val loginEntryList: List<LoginEntryType>

    constructor(loginEntryList: List<LoginEntryType>?) {
        // A null list becomes an empty one, so writeToParcel writes a count of 0 and nothing else.
        this.loginEntryList = loginEntryList ?: ArrayList()
    }

    private constructor(parcel: Parcel) {
        val list = ArrayList<LoginEntryType>()
        repeat(parcel.readInt()) {
            // Each stored name is turned back into its constant. A name with no matching constant
            // makes valueOf throw, and a null string fails on the !!.
            list.add(LoginEntryType.valueOf(parcel.readString()!!))
        }
        loginEntryList = list
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The count goes first so the parcel constructor knows how many strings to read; for
        // example [EMAIL, PHONE] is written as 2, "EMAIL", "PHONE".
        parcel.writeInt(loginEntryList.size)
        for (type in loginEntryList) {
            parcel.writeString(type.name)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoginEntriesConfig> = object : Parcelable.Creator<LoginEntriesConfig> {
            override fun createFromParcel(parcel: Parcel): LoginEntriesConfig {
                return LoginEntriesConfig(parcel)
            }

            override fun newArray(size: Int): Array<LoginEntriesConfig?> {
                return arrayOfNulls(size)
            }
        }
    }
}
