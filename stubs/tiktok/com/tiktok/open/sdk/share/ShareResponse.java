// Stand-in for the TikTok open SDK's share answer (com.tiktok.open.sdk): see ShareApi.
package com.tiktok.open.sdk.share;

import android.os.Bundle;

public class ShareResponse {
    private final boolean success;
    private final Integer subErrorCode;
    private final String errorMsg;
    private final Bundle extras;

    ShareResponse(boolean success, Integer subErrorCode, String errorMsg, Bundle extras) {
        this.success = success;
        this.subErrorCode = subErrorCode;
        this.errorMsg = errorMsg;
        this.extras = extras;
    }

    public boolean isSuccess() {
        return success;
    }

    public Integer getSubErrorCode() {
        return subErrorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Bundle getExtras() {
        return extras;
    }

    @Override
    public String toString() {
        return "ShareResponse(success=" + success + ", subErrorCode=" + subErrorCode + ", errorMsg=" + errorMsg + ")";
    }
}
