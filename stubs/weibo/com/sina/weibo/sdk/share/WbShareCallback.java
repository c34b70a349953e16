// Stand-in for the Weibo SDK's share callback (com.sina.weibo.sdk): see WBAPIFactory.
package com.sina.weibo.sdk.share;

import com.sina.weibo.sdk.common.UiError;

public interface WbShareCallback {
    void onComplete();

    void onError(UiError error);

    void onCancel();
}
