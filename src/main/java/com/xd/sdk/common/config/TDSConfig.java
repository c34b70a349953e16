/*
 * Plain public-field holder for the game config the server returns inside XDGServerConfig. Several
 * fields share names with XDConfig's (reportUrl, logoutUrl, webPayUrl, bindEntryList, webWhiteList
 * and others). Unset booleans read false, numbers read 0 and objects read null.
 */
package com.xd.sdk.common.config;

import com.xd.sdk.common.entities.AntiConfig;
import com.xd.sdk.common.entities.PaymentMethodConfig;

import java.util.List;

/**
 * 服务端下发的游戏配置
 */
public class TDSConfig {
    public String appId;
    public String region;
    public String reportUrl;
    public String logoutUrl;
    public String webPayUrl;
    /**
     * Names of bindable login entries; bindEntriesConfig carries each entry's unbind flag.
     */
    public List<String> bindEntryList;
    public List<BindEntriesConfig> bindEntriesConfig;
    public boolean enableTapPostAuth;
    public boolean enableDouYinCPS;
    public boolean enableDouYinCPSReport;
    public List<String> webWhiteList;
    public List<PaymentMethodConfig> paymentMethodConfigs;
    public boolean isXD;
    public AntiConfig antiConfig;
    public boolean disableWebPreload;
    public String themisOAIDKey;
    public long themisTimeOut;
    public String oAIDCert;

    /**
     * One bindable login entry of the server config: its name and whether it may be unbound (1).
     */
    public static class BindEntriesConfig {
        public String entryName;
        public int canUnBind;
    }
}
