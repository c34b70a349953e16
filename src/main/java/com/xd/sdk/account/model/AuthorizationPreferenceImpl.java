/*
 * Stores third-party sign-in tokens as Gson JSON in the SP store named
 * TDS_AUTHORIZATION_PREFERENCE, with one entry per login type plus a record of the most recently
 * saved type. saveToken writes that current type together with the token. getCurrentThirdToken and
 * clearCurrentThirdToken read the type back to find the matching per-type entry.
 */
package com.xd.sdk.account.model;

import com.google.gson.Gson;
import com.xd.sdk.account.entity.SignInToken;
import com.xd.sdk.common.entities.LoginEntryType;
import com.xd.sdk.common.utils.SP;

public class AuthorizationPreferenceImpl implements IAuthorizationPreference {
    protected static final String AUTHORIZATION_PREFERENCE = "TDS_AUTHORIZATION_PREFERENCE";
    protected static final String CURRENT_SIGN_TYPE = "CURRENT_SIGN_TYPE";
    protected static final String CURRENT_SIGN_TYPE_VALUE = "CURRENT_SIGN_TYPE_VALUE";
    protected SP mAuthorizationPreference = SP.getSP(AUTHORIZATION_PREFERENCE);

    protected String flatMapTypeToKey(int type) {
        // Builds the key from the runtime class's simple name and the type, so type 3 gives
        // "AuthorizationPreferenceImpl3". A subclass therefore reads and writes its own keys.
        return getClass().getSimpleName() + type;
    }

    @Override
    public void saveToken(LoginEntryType type, SignInToken token) {
        int typeValue = type.getType();
        this.mAuthorizationPreference.putInt(CURRENT_SIGN_TYPE, typeValue);
        this.mAuthorizationPreference.putString(CURRENT_SIGN_TYPE_VALUE, new Gson().toJson(token));
        this.mAuthorizationPreference.putString(flatMapTypeToKey(typeValue), new Gson().toJson(token));
    }

    @Override
    public SignInToken getToken(int type) {
        String json = this.mAuthorizationPreference.getString(flatMapTypeToKey(type), null);
        // If no entry exists, json is null and Gson returns null for a null string, so callers get
        // null rather than an exception.
        return new Gson().fromJson(json, SignInToken.class);
    }

    @Override
    public SignInToken getCurrentThirdToken() {
        // If no type was ever saved, -1 is used, which builds a key that saveToken never writes,
        // so the result is normally null.
        int type = this.mAuthorizationPreference.getInt(CURRENT_SIGN_TYPE, -1);
        return getToken(type);
    }

    @Override
    public void clearToken(LoginEntryType entryType) {
        // Removes only the per-type entry; CURRENT_SIGN_TYPE and CURRENT_SIGN_TYPE_VALUE remain
        // stored.
        this.mAuthorizationPreference.remove(flatMapTypeToKey(entryType.getType()));
    }

    @Override
    public void clearCurrentThirdToken() {
        int type = this.mAuthorizationPreference.getInt(CURRENT_SIGN_TYPE, -1);
        this.mAuthorizationPreference.remove(flatMapTypeToKey(type));
    }

    @Override
    public void clearToken() {
        // Wipes the whole store, including the current-type record and every per-type token.
        this.mAuthorizationPreference.clear();
    }
}
