// Stand-in for the Kuaishou open SDK's post media (com.kwai.opensdk.sdk): see KwaiOpenAPI.
package com.kwai.opensdk.sdk.model.postshare;

import java.util.ArrayList;

public class PostShareMediaInfo {
    public ArrayList<String> mMultiMediaAssets;
    public String mTag;
}
