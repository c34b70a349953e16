// Stand-in for the Xiaohongshu share SDK's register callback (com.xingin.xhssharesdk): see XhsShareSdk.
package com.xingin.xhssharesdk.callback;

public interface XhsShareRegisterCallback {
    void onSuccess();

    void onError(int errorCode, String errorMessage, Exception exception);
}
