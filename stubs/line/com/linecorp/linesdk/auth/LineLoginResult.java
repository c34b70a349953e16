// Stand-in for the LINE SDK's login result (com.linecorp.linesdk): see LineLoginApi.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public class LineLoginResult {
    private final LineApiResponseCode responseCode;
    private final LineCredential lineCredential;
    private final LineProfile lineProfile;
    private final String errorMessage;

    LineLoginResult(LineApiResponseCode responseCode, LineCredential lineCredential, LineProfile lineProfile, String errorMessage) {
        this.responseCode = responseCode;
        this.lineCredential = lineCredential;
        this.lineProfile = lineProfile;
        this.errorMessage = errorMessage;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    public LineCredential getLineCredential() {
        return lineCredential;
    }

    public LineProfile getLineProfile() {
        return lineProfile;
    }

    /**
     * The error is a plain string here, while the LINE SDK's class gives a LineApiError through
     * getErrorData.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
