package com.xd.sdk.account.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.xd.sdk.common.entities.LoginEntryType;

import java.util.ArrayList;
import java.util.List;

/**
 * The login entries a login picker offers, in order; passed to it in a Bundle.
 */
public class LoginEntriesConfig implements Parcelable {
    private final List<LoginEntryType> loginEntryList;

    public LoginEntriesConfig(List<LoginEntryType> loginEntryList) {
        this.loginEntryList = loginEntryList == null ? new ArrayList<>() : loginEntryList;
    }

    protected LoginEntriesConfig(Parcel in) {
        loginEntryList = new ArrayList<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            loginEntryList.add(LoginEntryType.valueOf(in.readString()));
        }
    }

    public List<LoginEntryType> getLoginEntryList() {
        return loginEntryList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(loginEntryList.size());
        for (LoginEntryType type : loginEntryList) {
            dest.writeString(type.name());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LoginEntriesConfig> CREATOR = new Creator<LoginEntriesConfig>() {
        @Override
        public LoginEntriesConfig createFromParcel(Parcel in) {
            return new LoginEntriesConfig(in);
        }

        @Override
        public LoginEntriesConfig[] newArray(int size) {
            return new LoginEntriesConfig[size];
        }
    };
}
