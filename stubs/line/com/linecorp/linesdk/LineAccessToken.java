// Stand-in for the LINE SDK's access token (com.linecorp.linesdk): see auth.LineLoginApi.
package com.linecorp.linesdk;

public class LineAccessToken {
    private final String tokenString;

    public LineAccessToken(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }
}
