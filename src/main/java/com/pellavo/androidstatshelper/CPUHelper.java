package com.pellavo.androidstatshelper;

import android.content.Context;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Helper for cpu related information
 */
public class CPUHelper extends BaseHelper{

    private final String TAG = "[Info] CPUHelper";
    int DEVICEINFO_UNKNOWN = -1;
    float[] cpuCurFreqs;
    float[] cpuMaxFreqs;
    int numCores;
    float cpuUsage;
    Context context;

    float lastCPUCosumedTime = 0;
    float lastElapsedTime = 0;
    float lastCPUPercent = 0;
    float lastCPUCosumedTimeProc = 0;
    float lastUpTimeProc = 0;
    float lastCpuPercentProc = 0;
    float cpuUsageProc;
    long jiffyHz = 0;

    public CPUHelper(Context context)  {
        this.context = context;
        // Clock ticks per second. getCpuUsageByProcStat treats 0 as unavailable and returns 0.
        jiffyHz = Os.sysconf(OsConstants._SC_CLK_TCK);
        // numCores must be set before the arrays are sized. Both frequency readers index them from
        // 0 to numCores - 1.
        numCores = getNumCores();
        cpuCurFreqs = new float[numCores];
        cpuMaxFreqs = new float[numCores];
        getCPUsMaxFreq();
        getCPUsCurFreq();
        // The result is discarded. This call stores the first tick and uptime baseline so the
        // first run() measures a real interval.
        getCpuUsageByProcStat();
    }

    public void run() {
        try {
            //only update and read cpu frequencies
            if(CheckFeatureEnable(Enum_FeatureCPU.CPUFREQUENCIES)) {
                getCPUsCurFreq();
            }

            if(numCores != 0){
                if(CheckFeatureEnable(Enum_FeatureCPU.CPUUSAGE)) {
                    // Dividing by numCores gives a per-core average. The numCores != 0 check above
                    // guards the division.
                    cpuUsageProc = getCpuUsageByProcStat()/numCores;
                    cpuUsage = cpuUsageProc;
                    // if procStat return 0, use ps command instead
                    if(Math.abs(cpuUsage) < 1e-6) {
                        cpuUsage = getCPUUsageByPs() / numCores;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "CPUHelper Exception Detail:" + e.toString());
        }
        return;
    }

    /**
     * Calculate CPU usage by proc/pid/stat file.
     * @return application CPU percentage
     */
    private float getCpuUsageByProcStat(){
        float[] procCpuTimes = getCpuTimeByProc();
        // Any missing input returns 0, which makes run() fall back to ps.
        if (jiffyHz == 0 || procCpuTimes == null || procCpuTimes.length != 2) {
            return 0;
        }
        float newCPUCosumedTimeProc = procCpuTimes[0];
        float newUpTimeProc = SystemClock.elapsedRealtime()/1000.f;

        // keep the last value if time interval smaller than 1s
        if (newUpTimeProc - lastUpTimeProc < 1.0f) {
            return lastCpuPercentProc;
        }

        // Summed ticks are converted to CPU seconds, then taken over the change in seconds as a
        // percent, e.g. 150 ticks at 100 Hz over 2.0 s gives 75. Where sysconf can't tell the rate
        // (-1), the ticks are the kernel's USER_HZ, 100 a second.
        lastCpuPercentProc =  (newCPUCosumedTimeProc - lastCPUCosumedTimeProc) / (jiffyHz > 0 ? jiffyHz : 100)
                    /(newUpTimeProc - lastUpTimeProc) * 100;
        lastCPUCosumedTimeProc = newCPUCosumedTimeProc;
        lastUpTimeProc = newUpTimeProc;
        return lastCpuPercentProc;
    }

    /**
     * get cpu times of the application.
     * @return application cpu times in {total Cpu times, start time}
     */
    private float[]  getCpuTimeByProc() {
        // get cpu time, which is the 14th, 15th, 16th and 17th field
        String fpath = "/proc/" + android.os.Process.myPid() + "/stat";
        if (!(new File(fpath)).exists()) {
            return null;
        }
        try {
            RandomAccessFile reader = new RandomAccessFile(fpath, "r");
            String line = reader.readLine();
            reader.close();
            String[] values = line.split(" ");
            // Shorter lines return null. Indices 13 to 16 are the tick counters and index 21 is
            // the start time. A null line or a non-numeric field is caught and also gives null.
            if (values.length >= 50) {
                long utime = Long.parseLong(values[13]);
                long stime = Long.parseLong(values[14]);
                long cutime = Long.parseLong(values[15]);
                long cstime = Long.parseLong(values[16]);
                float UpTime = Float.parseFloat(values[21]);
                // The caller reads only element 0.
                float[] ret = {utime + stime + cutime + cstime, UpTime};
                return ret;
            }
        } catch (Exception e) {
            Log.d(TAG, "Cannot read cpu usage at path: " + fpath);
            Log.e(TAG, e.toString());
        }

        return null;
    }

    /**
     * Calculate CPU usage by its sampling(use ps command)
     * @return application CPU percentage
     */
    private float getCPUUsageByPs() {

        float[] tmpTimeInfo = getCPUConsumedTimeAndProcessElapsedTime();

        if(tmpTimeInfo != null && tmpTimeInfo.length==2)//isUpdated
        {
            // The first valid sample only stores a baseline and reports 0.
            if(lastCPUCosumedTime != 0 && lastElapsedTime != 0) {
                // if process get stuck, then ps elapsed time may not updated, so we need to modify it here.
                if(tmpTimeInfo[1] == lastElapsedTime) {
                    // Divided by 1000 to match the seconds parsed from ps. This also keeps the
                    // denominator below from being zero.
                    tmpTimeInfo[1] += (XDPerfBridge.RECORD_DATA_INTERVAL / 1000.0f);
                }

                // Seconds of CPU over seconds elapsed, as a percent, e.g. 0.5 s over 2 s gives 25.
                lastCPUPercent = (tmpTimeInfo[0] - lastCPUCosumedTime) / (tmpTimeInfo[1] - lastElapsedTime) * 100;
                lastCPUCosumedTime = tmpTimeInfo[0];
                lastElapsedTime = tmpTimeInfo[1];
                return lastCPUPercent;
            }
            else
            {
                lastCPUCosumedTime = tmpTimeInfo[0];
                lastElapsedTime = tmpTimeInfo[1];
                return 0;
            }

        }
        return 0;
    }

    private float[] getCPUConsumedTimeAndProcessElapsedTime(){
        int PID = android.os.Process.myPid();
        // Prints one header row and one data row. Locale.ENGLISH keeps the PID digits ASCII.
        String cmdBase = String.format(Locale.ENGLISH, "ps -p %d -o TIME+,etime", PID);

        final int RET_ROWNUM = 2;
        final int RET_COLNUM = 2;
        final int CONSUMED_TIME_IDX = 1;
        final int ELAPSED_TIME_IDX = 2;

        String echoResult = new CommandRunner(cmdBase).Exec();
        String[] tmp = echoResult.split("\n");
        // Any other row count, including empty output, returns null.
        if(tmp.length == RET_ROWNUM)
        {
            String[] tmp1 = tmp[1].trim().split("\\s+");
            if(tmp1.length == RET_COLNUM) {
                String tmp2 = tmp1[CONSUMED_TIME_IDX - 1];
                String tmp3 = tmp1[ELAPSED_TIME_IDX - 1];

                // data is valid, so return it.
                float[] retInfo = {0, 0};
                tmp2 = tmp2.trim();
                tmp3 = tmp3.trim();
                retInfo[0] = parseTimeStrToSecond(tmp2);
                retInfo[1] = parseTimeStrToSecond(tmp3);

                Log.d(TAG, "Consumed time: " +  Float.toString(retInfo[0]));
                Log.d(TAG, "Elapsed time: " +  Float.toString(retInfo[1]));
                return retInfo;
            }
        }
        return null;
    }

    private float parseTimeStrToSecond(String strTime) {
        String[] tmp = strTime.split(":");
        float ans = 0;
        // tmp.length should be no more than 3 or less than 1
        if(tmp.length == 3) {
            // For example, "01:02:03.5" gives 3723.5 seconds. Zero parts or more than three give
            // 0.
            ans = Float.parseFloat(tmp[0]) * 3600 + Float.parseFloat(tmp[1]) * 60 + Float.parseFloat(tmp[2]);
        }
        else if (tmp.length == 2) {
            ans = Float.parseFloat(tmp[0]) * 60 + Float.parseFloat(tmp[1]);
        }
        else if (tmp.length == 1) {
            ans = Float.parseFloat(tmp[0]);
        }

        return ans;
    }


    /**
     * Takes the larger of the sysfs cpuN count and availableProcessors(). Any exception, such as a
     * null listing, gives 1.
     */
    private int getNumCores() {
        try {
            //Private Class to display only CPU devices in the directory listing
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by one or more digits
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            //Return the number of cores (virtual CPU devices)
            int runCores = Runtime.getRuntime().availableProcessors();
            return Math.max(files.length, runCores);
        } catch (Exception e) {
            return 1;
        }
    }

    //get CPUs: current frequency
    private float[] getCPUsCurFreq() {
        try {
            for (int i = 0; i < numCores; i++) {
                String path =  "/sys/devices/system/cpu/cpu" + i + "/cpufreq/";
                int curFreq = getCpuFreqMHz(path + "scaling_cur_freq");
                // A non-positive read keeps that core's previous value, which starts at 0.
                if (curFreq > 0){
                    cpuCurFreqs[i] = curFreq;
                }
            }
            return cpuCurFreqs;
        } catch (Exception e) {
            Log.d(TAG, "GetCPUsCurFreq: cannot get cpu current frequency with Error" + e.getMessage());
            return cpuCurFreqs;
        }
    }

    //get CPUs: MAX frequency
    private float[] getCPUsMaxFreq() {
        try {
            for (int i = 0; i < numCores; i++) {
                String path =  "/sys/devices/system/cpu/cpu" + i + "/cpufreq/";
                String fpath = path + "scaling_max_freq";
                cpuMaxFreqs[i] = getCpuFreqMHz(fpath);
                // If scaling_max_freq is unreadable or below 1000, cpuinfo_max_freq is tried. The
                // value can still stay -1.
                if (cpuMaxFreqs[i] == -1) {
                    fpath = path + "cpuinfo_max_freq";
                    cpuMaxFreqs[i] = getCpuFreqMHz(fpath);
                }
            }
            return cpuMaxFreqs;
        } catch (Exception e) {
            Log.d(TAG, "GetCPUsMaxFreq: cannot get cpu max frequency with Error" + e.getMessage());
            return cpuMaxFreqs;
        }
    }

    private int getCpuFreqMHz(String fpath) {
        try {
            RandomAccessFile reader = new RandomAccessFile(fpath, "r");
            String line = reader.readLine();
            reader.close();
            int cpuMHz = Integer.parseInt(line);
            // The files hold kHz and are divided by 1000, e.g. 1804800 gives 1804. A result of 0
            // returns -1. Only IOException is caught here, so a parse error ends the caller's
            // whole loop.
            int cpuFreqMHz = cpuMHz / 1000;
            if (cpuFreqMHz > 0){
                return cpuFreqMHz;
            } else {
                return DEVICEINFO_UNKNOWN;
            }
        } catch (IOException ex) {
            Log.d(TAG, "Cannot read cpu freq at path: " + fpath);
            Log.e(TAG, ex.getMessage());
            return DEVICEINFO_UNKNOWN;
        }
    }

    public float[] GetCPUsCurFreq_()
    {
        return cpuCurFreqs;
    }

    public int GetNumCores_()
    {
        return numCores;
    }

    public float[] GetCPUsMaxFreq_()
    {
        return cpuMaxFreqs;
    }

    public float GetCpuUsageByPs_()
    {
        return cpuUsage;
    }

    public float GetCpuUsageByProc_()
    {
        return cpuUsageProc;
    }

    /**
     * Gives each core's current frequency as a percent of its maximum, or -1 if the maximum is
     * unknown. It sleeps 25 ms per core, so 8 cores block for about 200 ms.
     */
    public float[] GetCpuUsageByFrequency_() {

        float[] retUsageInfo = new float[numCores];
        try {
            for (int i = 0; i < numCores; ++i) {
                if (cpuCurFreqs[i] >= 0 && cpuMaxFreqs[i] > 0) {
                    retUsageInfo[i] = cpuCurFreqs[i] / cpuMaxFreqs[i] * 100f;
                } else {
                    retUsageInfo[i] = -1;
                    Log.d(TAG, "GetCpuUsageByFrequency_: Error value");
                }

                //sleep 25ms
                try {
                    Thread.sleep(25L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return retUsageInfo;
        } catch (Exception e) {
            Log.d(TAG, "GetCpuUsageByFrequency_: cannot get cpu usage by frequency");
        }
        return retUsageInfo;
    }
}
