// Stand-in for the Douyin open SDK's answer (com.bytedance.sdk.open): see DouYinOpenApiFactory.
package com.bytedance.sdk.open.aweme.common.model;

import android.os.Bundle;

public abstract class BaseResp {
    public int errorCode;
    public String errorMsg;
    public Bundle extras;

    public abstract int getType();
}
