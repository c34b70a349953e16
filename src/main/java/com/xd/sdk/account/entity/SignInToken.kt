package com.xd.sdk.account.entity;

/**
 * A third-party (or guest) sign-in result, sent as the body of the union login and of a bind, and
 * kept as JSON by AuthorizationPreferenceImpl. The three-value form carries a token and its
 * secret (or the user id); the guest form also carries the device UID.
 */
public class SignInToken {
    private int type;
    private String token;
    private String secret;
    private String code;
    private String name;
    private String email;
    private String uid;

    public SignInToken(int type, String token, String secret) {
        this.type = type;
        this.token = token;
        this.secret = secret;
    }

    public SignInToken(int type, String token, String secret, String code, String name, String email, String uid) {
        this(type, token, secret);
        this.code = code;
        this.name = name;
        this.email = email;
        this.uid = uid;
    }

    public int getLoginType() {
        return type;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }

    public String getUid() {
        return uid;
    }
}
