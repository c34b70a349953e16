// Stand-in for the Kuaishou open SDK's request (com.kwai.opensdk.sdk): see KwaiOpenAPI.
package com.kwai.opensdk.sdk.model.base;

public abstract class BaseReq {
    public String sessionId;
    public String transaction;
    public String[] platformArray = new String[0];

    public void setPlatformArray(String[] platforms) {
        platformArray = platforms;
    }
}
