// Stand-in for the Kuaishou open SDK's post request (com.kwai.opensdk.sdk): see KwaiOpenAPI.
package com.kwai.opensdk.sdk.model.postshare;

import com.kwai.opensdk.sdk.model.base.BaseReq;

public class SingleVideoEdit {
    public static class Req extends BaseReq {
        public PostShareMediaInfo mediaInfo;
    }
}
