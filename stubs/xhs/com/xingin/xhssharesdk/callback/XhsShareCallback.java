// Stand-in for the Xiaohongshu share SDK's result callback (com.xingin.xhssharesdk): see XhsShareSdk.
package com.xingin.xhssharesdk.callback;

public interface XhsShareCallback {
    void onSuccess(String sessionId);

    /** Superseded by onError2, which the stand-in calls. */
    @Deprecated
    void onError(String sessionId, int errorCode, String errorMessage, Throwable throwable);

    void onError2(String sessionId, int newErrorCode, int oldErrorCode, String errorMessage, Throwable throwable);
}
