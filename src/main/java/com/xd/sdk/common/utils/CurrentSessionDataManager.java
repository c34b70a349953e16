/*
 * Holds per-session values in memory in one process-wide instance: the chosen region info, a guest
 * unique id and three Kr optional selection flags. Nothing here is saved, so every value starts as
 * null or false in a new process. The guest id is computed on first read and then reused.
 */
package com.xd.sdk.common.utils;

import android.text.TextUtils;

import com.xd.sdk.common.bean.XDGRegionInfo;

public class CurrentSessionDataManager {

    /**
     * volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile CurrentSessionDataManager instance;

    /**
     * Null until setCurrentRegionInfo is called. The getter returns it unchanged.
     */
    private XDGRegionInfo curSessionRegionInfo;
    private String guestUniqueID;
    /**
     * The three flags default to false and change only through their setters.
     */
    private boolean isKrOptionalRuleSelected;
    private boolean isKrOptionalDayPushSelected;
    private boolean isKrOptionalNightPushSelected;

    private CurrentSessionDataManager() {

    }

    public static CurrentSessionDataManager getInstance() {
        if (instance == null) {
            synchronized (CurrentSessionDataManager.class) {
                if (instance == null) {
                    instance = new CurrentSessionDataManager();
                }
            }
        }
        return instance;
    }

    public String getGuestUniqueID() {
        // Asks DeviceUtils again on every read while the stored value is null or empty, and keeps
        // it once it is non-empty.
        if (TextUtils.isEmpty(guestUniqueID)) {
            guestUniqueID = DeviceUtils.getUniqueIdForGuestUser(LifeUtil.getApp());
        }
        return guestUniqueID;
    }

    public void setCurrentRegionInfo(XDGRegionInfo regionInfo) {
        curSessionRegionInfo = regionInfo;
    }

    public XDGRegionInfo getCurSessionRegionInfo() {
        return curSessionRegionInfo;
    }

    public boolean isKrOptionalRuleSelected() {
        return isKrOptionalRuleSelected;
    }

    public void setKrOptionalRuleSelected(boolean krOptionalRuleSelected) {
        isKrOptionalRuleSelected = krOptionalRuleSelected;
    }

    public boolean isKrOptionalDayPushSelected() {
        return isKrOptionalDayPushSelected;
    }

    public void setKrOptionalDayPushSelected(boolean krOptionalDayPushSelected) {
        isKrOptionalDayPushSelected = krOptionalDayPushSelected;
    }

    public boolean isKrOptionalNightPushSelected() {
        return isKrOptionalNightPushSelected;
    }

    public void setKrOptionalNightPushSelected(boolean krOptionalNightPushSelected) {
        isKrOptionalNightPushSelected = krOptionalNightPushSelected;
    }
}
