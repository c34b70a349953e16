/*
 * Samples battery level, instantaneous current, a current-times-voltage product and charging
 * status on each run() call, and caches them in fields that the GetBattery*_ getters return until
 * the next run. Each of the first three readings is gated by CheckFeatureEnable, while the status
 * is read on every run.
 */
package com.pellavo.androidstatshelper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

public class BatteryHelper extends BaseHelper {

    private final String TAG = "[Info] BatteryHelper";

    // 电量百分比 eg.11
    private float batteryPercentage;

    // 电流 (uA) eg.1145
    private int batteryElectricity;

    // 能量
    private float batteryEnergy;

    // 状态
    private int batteryState;

    /**
     * Registering a null receiver with this filter returns the last sticky battery-changed
     * broadcast without subscribing to later ones.
     */
    private final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    // 需要的上下文
    private final Context context;

    private Intent battery;

    private BatteryManager mBatteryManager;

    public BatteryHelper(Context context) {
        this.context = context;
        mBatteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
    }

    public void run() {
        try {
            battery = context.getApplicationContext().registerReceiver(
                    null, ifilter);
            if (CheckFeatureEnable(Enum_FeaturePower.BATTERYLEVEL)) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Level is scaled to a percentage, e.g. level 57 over scale 100 gives 57.0.
                batteryPercentage = (level / (float) scale) * 100;
            }
            if (CheckFeatureEnable(Enum_FeaturePower.ELECTRICITY)) {
                batteryElectricity = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            }
            if (CheckFeatureEnable(Enum_FeaturePower.POWER)) {
                //需要判断一下电池电压是mV还是V
                int voltage = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                // Uses batteryElectricity as last stored, so when ELECTRICITY is off this is a
                // value from an earlier run or the default 0.
                if (voltage != -1 && batteryElectricity != Integer.MIN_VALUE) {
                    // E.g. a current of 1145 and a voltage extra of 4200 (converted to 4.2) give
                    // 4809.0.
                    batteryEnergy = batteryElectricity * GetBatteryVoltage(voltage);
                } else {
                    // Written in place of the product when the voltage extra is missing or the
                    // current equals Integer.MIN_VALUE.
                    batteryEnergy = -9.223372E18F;
                }
            }
            batteryState = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        } catch (Exception exp) {
            // Any exception is logged, and fields not yet assigned in this run keep their earlier
            // values.
            Log.e(TAG, "Exception occurred when fetching battery stats: " + exp.toString());
        }
    }

    public float GetBatteryPercent_() {
        return batteryPercentage;
    }

    public int GetBatteryCurrent_() {
        return batteryElectricity;
    }

    public float GetBatteryEnergy_() {
        return batteryEnergy;
    }

    public int GetBatteryState_() {
        return batteryState;
    }

    public static float GetBatteryVoltage(int voltage_) {
        // Readings above 1000 are divided by 1000, so 4200 becomes 4.2, while 4 stays 4.0.
        return (voltage_ > 1000) ? (voltage_ / (float) 1000) : voltage_;
    }
}
