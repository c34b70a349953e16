// Stand-in for the Kuaishou open SDK's answer (com.kwai.opensdk.sdk): see KwaiOpenAPI.
package com.kwai.opensdk.sdk.model.base;

public class BaseResp {
    public int errorCode;
    public String errorMsg;
}
