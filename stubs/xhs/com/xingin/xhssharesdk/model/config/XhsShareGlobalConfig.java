// Stand-in for the Xiaohongshu share SDK's options (com.xingin.xhssharesdk): see XhsShareSdk. The
// stand-in writes no log and keeps no cache of its own.
package com.xingin.xhssharesdk.model.config;

public class XhsShareGlobalConfig {
    public boolean enableLog;
    public boolean clearCacheWhenShareComplete;
    public String fileProviderAuthority;

    public XhsShareGlobalConfig setEnableLog(boolean value) {
        enableLog = value;
        return this;
    }

    public XhsShareGlobalConfig setClearCacheWhenShareComplete(boolean value) {
        clearCacheWhenShareComplete = value;
        return this;
    }

    public XhsShareGlobalConfig setFileProviderAuthority(String authority) {
        fileProviderAuthority = authority;
        return this;
    }
}
