// Stand-in for the TapTap SDK v3 start config (the maker's SDK).
package com.tds.common.entities;

import android.content.Context;

public class TapConfig {
    public final Context context;
    public final int regionType;
    public final String clientId;
    public final String clientToken;
    public final String serverUrl;

    private TapConfig(Builder b) {
        context = b.context;
        regionType = b.regionType;
        clientId = b.clientId;
        clientToken = b.clientToken;
        serverUrl = b.serverUrl;
    }

    public static class Builder {
        private Context context;
        private int regionType;
        private String clientId;
        private String clientToken;
        private String serverUrl;

        public Builder withAppContext(Context context) {
            this.context = context.getApplicationContext();
            return this;
        }

        public Builder withRegionType(int regionType) {
            this.regionType = regionType;
            return this;
        }

        public Builder withClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder withClientToken(String clientToken) {
            this.clientToken = clientToken;
            return this;
        }

        public Builder withServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public TapConfig build() {
            return new TapConfig(this);
        }
    }
}
