/*
 * Answers one-off queries about the device and the running app: connection type and carrier,
 * country code, ROM display string, user-set device name, package version, a per-process id and
 * the process start time in wall-clock seconds. The public constructor caches the connectivity,
 * telephony and package services plus the package name, and the getters read those fields. Each
 * getter that calls a system service or the package manager wraps the call in a try block, logs
 * any exception and returns a fallback such as "", "Unknown" or the value gathered so far.
 */
package com.pellavo.androidstatshelper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.Os;
import android.system.OsConstants;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.security.MessageDigest;

/** Helper for general device information. */
public class DeviceInfoHelper {
  private final String TAG = "[Info] DeviceInfoHelper";
  private final Context context;
  private ConnectivityManager cm;
  private String packageName;
  private TelephonyManager tm;
  private PackageManager pm;

  private long jiffyHz = 0;

  /**
   * Leaves the context and every cached service null. The package queries then return "" through
   * their null check, and the other service-backed getters throw inside their try block and return
   * their fallback.
   */
  protected DeviceInfoHelper() {
    this.context = null;
  }

  /**
   * The services are looked up once here; later getters only use these fields.
   */
  public DeviceInfoHelper(Context context) {
    this.context = context;
    this.cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
    this.jiffyHz = Os.sysconf(OsConstants._SC_CLK_TCK);
    this.pm = context.getPackageManager();
    this.packageName = context.getPackageName();
  }

  public String GetNetworkType() {
    // "Unknown" stays when the connected network is neither Wi-Fi nor mobile, or when the lookup
    // throws; "N/A" means no connected network.
    String netType = "Unknown";
    try {
      NetworkInfo netInfo = this.cm.getActiveNetworkInfo();
      if (netInfo != null && netInfo.isConnected()) {

        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
        else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
          // Mobile subtypes are grouped into generation labels, and any subtype not listed falls
          // to the default "Unknown".
          switch (netInfo.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
              netType = "2G";
              break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
              netType = "3G";
              break;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19: // LTE_CA
              netType = "4G";
              break;
            case TelephonyManager.NETWORK_TYPE_NR:
              netType = "5G";
              break;
            default:
              netType = "Unknown";
              break;
          }
        }
      } else {
        netType = "N/A";
      }
    } catch (Exception e) {
      Log.d(TAG, "GetNetworkType failed");
    }

    return netType;
  }

  public String GetNetworkProvider() {

    String isp = "";

    try {
      // Stays "" when the call throws.
      isp = this.tm.getNetworkOperatorName();
    } catch (Exception e) {
      Log.d(TAG, "GetNetworkProvider failed");
    }

    return isp;
  }

  public long GetStartTime() {
    // Both clocks are cut to whole seconds before subtracting. For example, with wall time
    // 1,000,000 s, elapsed now 5,000 s and process start at elapsed 4,400 s, the result is
    // 1,000,000 − 600 = 999,400.
    long startElapsedTime = android.os.Process.getStartElapsedRealtime() / 1000;
    long nowElapsedTime = SystemClock.elapsedRealtime() / 1000;
    long bootStartTime = System.currentTimeMillis() / 1000 - (nowElapsedTime - startElapsedTime);

    return bootStartTime;
  }

  public String GetGuid() {
    String strId = "";
    try {
      if (pm != null && packageName != null && packageName != "") {
        PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
        long firstInstallTime = packageInfo.firstInstallTime;

        // Install time plus the current pid gives the same id on every call within one process but
        // a new one after a restart with a different pid. The 16-byte MD5 digest becomes 32 hex
        // digits after the "v1-" prefix.
        String key = firstInstallTime + "-" + android.os.Process.myPid();
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(key.getBytes());
        String value = "v1-" + bytesToHexString(digest);
        Log.d(TAG, "Guid - key : " + key);
        Log.d(TAG, "Guid - value : " + value);
        strId = value;
      }
    } catch (Exception e) {
      Log.d(TAG, "Get guid failed :" + e.toString());
    }
    return strId;
  }

  public String GetPackageVersionName() {
    String strId = "";
    try {
      if (pm != null && packageName != null && packageName != "") {
        PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
        strId = packageInfo.versionName;
      }
    } catch (Exception e) {
      Log.d(TAG, "Get Package Version Name failed :" + e.toString());
    }
    return strId;
  }

  public String GetPackageVersionCode() {
    String versionCode = "";
    try {
      if (pm != null && packageName != null && packageName != "") {
        PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
        long ver;
        // getLongVersionCode exists from API 28; older releases only have the int versionCode
        // field.
        if (Build.VERSION.SDK_INT >= 28) {
          ver = packageInfo.getLongVersionCode();
        } else {
          ver = packageInfo.versionCode;
        }
        versionCode = String.valueOf(ver);
      }
    } catch (Exception e) {
      Log.d(TAG, "Get Version Code failed :" + e.toString());
    }
    return versionCode;
  }

  public static String bytesToHexString(byte[] bytes) {
    StringBuilder stringBuilder = new StringBuilder("");
    // Null, not "", for a null or empty array.
    if (bytes == null || bytes.length <= 0) {
      return null;
    }
    for (int i = 0; i < bytes.length; i++) {
      // Masking with 0xFF stops negative bytes from sign-extending, so -1 gives "ff". Single
      // digits get a leading zero, so 0x0A gives "0a" and every byte yields two characters.
      String strHex = Integer.toHexString(bytes[i] & 0xFF);
      if (strHex.length() < 2) {
        stringBuilder.append(0);
      }
      stringBuilder.append(strHex);
    }
    return stringBuilder.toString();
  }

  private String getCDMACountryIso() {
    String tmpStr = "";
    try {
      // SystemProperties is reached through reflection. The class object passed to invoke is
      // ignored because get is static.
      Class myClass = Class.forName("android.os.SystemProperties");
      Method myMethod = myClass.getMethod("get", new Class[] {String.class});
      tmpStr = (String) myMethod.invoke(myClass, new Object[] {"ro.cdma.home.operator.numeric"});
      // At least three characters are needed for the substring below.
      if (tmpStr.length() < 3) return "";

      // Only the first three digits are used. A non-digit there throws NumberFormatException,
      // which the catch turns into "". Listed prefixes map to two-letter codes, and unlisted ones
      // give "".
      switch (Integer.parseInt(tmpStr.substring(0, 3))) {
        case 619:
          tmpStr = "SL";
          break;
        case 414:
          tmpStr = "MM";
          break;
        case 434:
          tmpStr = "UZ";
          break;
        case 450:
          tmpStr = "KR";
          break;
        case 232:
          tmpStr = "AT";
          break;
        case 455:
          tmpStr = "MO";
          break;
        case 247:
          tmpStr = "LV";
          break;
        case 311:
        case 312:
        case 316:
        case 310:
          tmpStr = "US";
          break;
        case 634:
          tmpStr = "SD";
          break;
        case 330:
          tmpStr = "PR";
          break;
        case 460:
          tmpStr = "CN";
          break;
        case 283:
          tmpStr = "AM";
          break;
        case 255:
          tmpStr = "UA";
          break;
        case 204:
          tmpStr = "NL";
          break;
        case 262:
          tmpStr = "DE";
          break;
        default:
          tmpStr = "";
          break;
      }

    } catch (Exception ex) {
      Log.d(TAG, "Get CDMA country code failed: " + ex.toString());
      tmpStr = "";
    }

    return tmpStr;
  }

  public String GetArea() {

    String countryCode = "";
    try {
      // The SIM's country wins when it is a two-letter code. Otherwise the phone type picks the
      // CDMA property lookup or the network's country.
      countryCode = this.tm.getSimCountryIso();
      if (countryCode != null && countryCode.length() == 2) {
        Log.d(TAG, "Get country code Success: " + countryCode);
        return countryCode.toLowerCase();
      }

      // for cdma network
      if (this.tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
        countryCode = getCDMACountryIso();
      } else {
        // get countryCode for gsm/umts
        countryCode = this.tm.getNetworkCountryIso();
      }

      // Only a two-letter code is lowercased here. Any other result is returned as it came from
      // the last lookup.
      if (countryCode != null && countryCode.length() == 2) {
        return countryCode.toLowerCase();
      }
    } catch (Exception ex) {
      Log.d(TAG, "Get country code failed: " + ex.toString());
    }

    return countryCode;
  }

  public String GetRom() {
    return Build.DISPLAY;
  }

  public String GetDeviceName() {
    String deviceName = "";
    String[] globalDeviceNameKeys = {"device_name", "bluetooth_name"};
    for (String key : globalDeviceNameKeys) {
      try {
        // Keys are tried in order, and the first non-empty value wins. An exception counts as
        // empty and moves on to the next key, so "" comes back only when both fail.
        deviceName = Settings.Secure.getString(this.context.getContentResolver(), key);
      } catch (Exception e) {
        Log.d(TAG, "Fetching device name failed: " + e);
        deviceName = "";
      }

      if (deviceName != null && !deviceName.equals("")) {
        return deviceName;
      }
    }

    return "";
  }
}
