// Stand-in for the Kuaishou open SDK's options (com.kwai.opensdk.sdk): see KwaiOpenAPI. The
// stand-in never opens an app market and shows no loading view of its own.
package com.kwai.opensdk.sdk.model.base;

public class OpenSdkConfig {
    public boolean goToMarketNotInstalled;
    public boolean goToMarketVersionNotSupported;
    public boolean newTask;
    public boolean clearTask;
    public boolean showDefaultLoading;

    public static class Builder {
        private final OpenSdkConfig config = new OpenSdkConfig();

        public Builder setGoToMargetAppNotInstall(boolean value) {
            config.goToMarketNotInstalled = value;
            return this;
        }

        public Builder setGoToMargetAppVersionNotSupport(boolean value) {
            config.goToMarketVersionNotSupported = value;
            return this;
        }

        public Builder setSetNewTaskFlag(boolean value) {
            config.newTask = value;
            return this;
        }

        public Builder setSetClearTaskFlag(boolean value) {
            config.clearTask = value;
            return this;
        }

        public Builder setShowDefaultLoading(boolean value) {
            config.showDefaultLoading = value;
            return this;
        }

        public OpenSdkConfig build() {
            return config;
        }
    }
}
