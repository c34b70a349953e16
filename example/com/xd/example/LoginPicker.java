package com.xd.example;

import android.app.Activity;

import com.xd.sdk.account.entity.LoginEntriesConfig;
import com.xd.sdk.account.ui.LoginFragment;
import com.xd.sdk.common.base.XDGError;
import com.xd.sdk.common.bean.XDGUser;
import com.xd.sdk.common.callback.CallbackStub;
import com.xd.sdk.common.entities.LoginEntryType;

import java.util.ArrayList;
import java.util.List;

/**
 * What the game's scripts do to open the SDK's login picker, played by a call line: a config of the login
 * entries named, and a callback that prints its answer (`callback: onCallback ...`), shown on the game's activity.
 */
public class LoginPicker {
    /** Opens the picker with these entries: their names (Guest, TapTap, ...), comma-separated. */
    public static void open(Activity activity, String entries) {
        List<LoginEntryType> types = new ArrayList<>();
        for (String name : entries.split(",")) {
            LoginEntryType type = LoginEntryType.getLoginEntryTypeByName(name.trim());
            if (type != null) types.add(type);
            else System.out.println("unknown login entry: " + name.trim());
        }
        LoginFragment picker = LoginFragment.Companion.newInstance(new LoginEntriesConfig(types), new CallbackStub<XDGUser>() {
            @Override
            public void onCallback(XDGUser user, XDGError error) {
                System.out.println("callback: onCallback " + (user != null ? "user " + user.getId() + " " + user.getName()
                        : "error " + error.getCode() + " " + error.getMessage()));
            }
        });
        activity.runOnUiThread(() -> picker.show(activity.getFragmentManager(), LoginFragment.TAG));
    }
}
