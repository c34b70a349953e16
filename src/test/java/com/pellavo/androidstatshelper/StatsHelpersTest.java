/*
 * Robolectric tests of the stats helpers. Before each test a sticky battery-changed broadcast
 * sends level 55 of scale 100, voltage 4000 and a charging status, and the battery manager's
 * current-now property is set to 1000, so each helper's run reads known figures. The tests check
 * that BatteryHelper maps these onto its getters, that a feature switched off keeps its last
 * figure (0 on a new helper) until switched back on, and that CPUHelper's per-process usage rises
 * after busy work and holds between samples less than a second apart.
 */
package com.pellavo.androidstatshelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StatsHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void battery() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 55)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, 4000)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 1000);
    }

    @Test
    public void helpersGiveTheDevicesFigures() {
        BatteryHelper battery = new BatteryHelper(app);
        battery.run();
        // Level 55 over scale 100 gives 55 percent.
        assertEquals(55f, battery.GetBatteryPercent_(), 0);
        assertEquals(1000, battery.GetBatteryCurrent_());
        // The energy getter reports the broadcast voltage, 4000.
        assertEquals(4000f, battery.GetBatteryEnergy_(), 0);
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, battery.GetBatteryState_());

        CPUHelper cpu = new CPUHelper(app);
        cpu.run();
        assertTrue(cpu.GetNumCores_() >= 1);
        // One usage-by-frequency entry per core.
        assertEquals(cpu.GetNumCores_(), cpu.GetCpuUsageByFrequency_().length);

        assertTrue(new DeviceInfoHelper(app).GetGuid().startsWith("v1-"));
        GPUHelper gpu = new GPUHelper(app);
        gpu.GetInfomation();
        // The GPU model comes back empty in this environment.
        assertEquals("", gpu.GetGpuModel());
    }

    @Test
    public void aFeatureSwitchedOffKeepsItsLastFigure() {
        BatteryHelper battery = new BatteryHelper(app);
        // With ELECTRICITY off, current and energy stay 0 while the percent is still read.
        battery.SetFeatureEnable("ELECTRICITY", false);
        battery.run();
        assertEquals(55f, battery.GetBatteryPercent_(), 0);
        assertEquals(0, battery.GetBatteryCurrent_());
        assertEquals(0f, battery.GetBatteryEnergy_(), 0);
        battery.SetFeatureEnable("ELECTRICITY", true);
        battery.run();
        assertEquals(1000, battery.GetBatteryCurrent_());
    }

    @Test
    public void cpuUsageIsTheProcessTicksOverTheInterval() {
        // The shadow pid is set to the JVM's real pid, so CPUHelper samples this process's actual
        // CPU ticks.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        CPUHelper cpu = new CPUHelper(app);
        // Spins for about 300 ms of real CPU time so the process's tick count grows before the
        // sample.
        long end = System.nanoTime() + 300_000_000L;
        double x = 0;
        while (System.nanoTime() < end) x += Math.sqrt(x + 1);
        // Moves the shadow clock on one second so the interval since the helper was made is long
        // enough to take a sample.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        cpu.run();
        float usage = cpu.GetCpuUsageByPs_();
        assertTrue("usage " + usage, usage > 0);
        // under a second since the last sample: the last figure stays
        cpu.run();
        assertEquals(usage, cpu.GetCpuUsageByPs_(), 0);
    }
}
