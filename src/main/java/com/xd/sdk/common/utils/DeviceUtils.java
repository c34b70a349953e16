/*
 * Gathers device, package and telephony facts for reporting and derives a persistent guest ID. All
 * package facts go through one PackageManager lookup that returns null when the package isn't
 * found, and each caller turns that null into an empty string. Digest results share one lowercase
 * hex encoder. Getters that read Build fields need no Context, while getTotalRAM relies on
 * LifeUtil already holding the Application.
 */
package com.xd.sdk.common.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/**
 * 设备与应用信息
 */
public class DeviceUtils {
    /**
     * SharedPreferences file that caches the guest ID under KEY_GUEST_ID.
     */
    private static final String SP_DEVICE = "xd_device_info";
    private static final String KEY_GUEST_ID = "guest_unique_id";

    /**
     * Requests signatures as well, so getPackageSignature can reuse the same lookup; returns null
     * when the package manager doesn't know this package.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getPackageVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        // Long version code as a decimal string, so 1024 gives "1024"; empty when the lookup
        // failed.
        return info == null ? "" : String.valueOf(info.getLongVersionCode());
    }

    public static String getPackageVersion(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getCountry(Context context) {
        // Country of the first configured locale, such as "JP"; it can be empty when that locale
        // has no country.
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * 访客唯一标识：首次生成后保存
     */
    public static String getUniqueIdForGuestUser(Context context) {
        SP sp = SP.getSP(SP_DEVICE);
        String id = sp.getString(KEY_GUEST_ID, null);
        // An ID is generated only when nothing non-empty is stored, so the first result sticks
        // across later calls and restarts.
        if (id == null || id.isEmpty()) {
            String androidId = getAndroidId(context);
            // With an Android ID, the result is the MD5 of that ID plus the package name, so it
            // stays stable for this app on this device. Without one, a random UUID with its dashes
            // removed is used. Both forms give 32 lowercase hex characters.
            id = androidId.isEmpty() ? UUID.randomUUID().toString().replace("-", "") : md5(androidId + context.getPackageName());
            sp.putString(KEY_GUEST_ID, id);
        }
        return id;
    }

    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width first, then height, in pixels from the resources' display metrics, e.g. {1080,
        // 2340}.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static String getScreenResolution(Context context) {
        int[] size = getScreenSize(context);
        // Formats the size as "1080x2340".
        return size[0] + "x" + size[1];
    }

    public static String getCpuInfo() {
        return Build.HARDWARE;
    }

    public static String getTotalRAM() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Uses the Application held by LifeUtil rather than a passed Context, so LifeUtil.init
        // must already have run.
        ActivityManager am = (ActivityManager) LifeUtil.getApp().getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(info);
        // Total memory in bytes, as a decimal string.
        return String.valueOf(info.totalMem);
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getCPUAbi() {
        // First supported ABI, which is the device's preferred one, or an empty string when the
        // list is empty.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    /**
     * 签名证书的 SHA-1，十六进制
     */
    public static String getPackageSignature(Context context) {
        PackageInfo info = packageInfo(context);
        if (info == null || info.signatures == null || info.signatures.length == 0) {
            return "";
        }
        // Only the first signer is hashed.
        Signature signature = info.signatures[0];
        try {
            // A SHA-1 digest is 20 bytes, so the result is 40 hex characters.
            return hex(MessageDigest.getInstance("SHA-1").digest(signature.toByteArray()));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Empty string when there is no telephony service or no operator name.
        return tm == null || tm.getNetworkOperatorName() == null ? "" : tm.getNetworkOperatorName();
    }

    public static String getMobileNetworkCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkOperator gives the numeric MCC plus MNC of the registered network, usually
        // five or six digits; empty when unavailable.
        return tm == null || tm.getNetworkOperator() == null ? "" : tm.getNetworkOperator();
    }

    /**
     * 设备总内存（字节）
     */
    public static long getDeviceTotalRam(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Reports 0 bytes when there is no ActivityManager, instead of failing.
        if (am == null) {
            return 0;
        }
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    /**
     * 设备内部存储总量（字节）
     */
    public static long getDeviceTotalRom(Context context) {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Block count times block size of the data partition, computed in long arithmetic:
        // 1,000,000 blocks of 4096 bytes gives 4,096,000,000 bytes.
        return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes()));
        } catch (Exception e) {
            // Falls back to a random UUID without dashes if MD5 is unavailable, which keeps the
            // 32-character shape.
            return UUID.randomUUID().toString().replace("-", "");
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a byte as unsigned two-digit hex, so -1 gives "ff" and 10 gives "0a".
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }
}
