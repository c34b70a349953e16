/*
 * Completes a guest sign-in synchronously: it reports start, then success with a GUEST token built
 * from the session's guest unique ID and a device UID. In the CN region a non-empty guest ID from
 * the older SDK replaces the UID, so an existing guest keeps the same identity.
 */
package com.xd.sdk.account.impl;

import android.content.Intent;
import android.text.TextUtils;

import com.xd.sdk.account.base.ISignInTask;
import com.xd.sdk.account.callback.AuthorizationSaveThirdTokenStub;
import com.xd.sdk.account.entity.SignInToken;
import com.xd.sdk.common.entities.LoginEntryType;
import com.xd.sdk.common.utils.CurrentSessionDataManager;
import com.xd.sdk.common.utils.GUIDHelper;
import com.xd.sdk.common.utils.OldSdkGuestIDHelper;
import com.xd.sdk.common.utils.XDConfigManager;

public class GuestSignInImpl implements ISignInTask {


    private AuthorizationSaveThirdTokenStub mCallback;

    public GuestSignInImpl(AuthorizationSaveThirdTokenStub callback) {
        this.mCallback = callback;
    }

    @Override
    public void login() {
        mCallback.signInStart();
        String guestUniqueId = CurrentSessionDataManager.getInstance().getGuestUniqueID();
        String UID = GUIDHelper.INSTANCE.getUID();
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            String oldID = OldSdkGuestIDHelper.getOldGuestID();
            // 旧ID为空时沿用当前UID
            UID = TextUtils.isEmpty(oldID) ? UID : oldID;
        }
        // The UID becomes the token's last field; the four fields between the ID and the UID are
        // empty strings.
        mCallback.signInSuccess(LoginEntryType.GUEST,
                new SignInToken(LoginEntryType.GUEST.getType(), guestUniqueId, "", "", "", "", UID));
    }

    /**
     * Guest login opens no activity, so there is no result to handle.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void release() {
        mCallback = null;
    }
}
