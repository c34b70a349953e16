// Stand-in for the Kuaishou open SDK's answer listener (com.kwai.opensdk.sdk): see KwaiOpenAPI.
package com.kwai.opensdk.sdk.openapi;

import com.kwai.opensdk.sdk.model.base.BaseResp;

public interface IKwaiAPIEventListener {
    void onRespResult(BaseResp resp);
}
