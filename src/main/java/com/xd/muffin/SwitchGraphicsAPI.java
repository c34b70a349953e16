/*
 * Picks one extra graphics-API flag for the Unity command line. On the first launch, tracked in
 * SharedPreferences, it looks the device model up in two bundled JSON assets; on later launches it
 * reads a text file in the app's external files directory. Only a rule that lowercases to
 * -force-vulkan or -force-gles30 is appended, and anything else, including a missing file or bad
 * JSON, leaves the command line as passed in. The first-launch flag is cleared as it is read, so
 * the asset rule applies once until app data is cleared.
 */
package com.xd.muffin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchGraphicsAPI {
    /**
     * Read only on launches after the first; nothing in this class writes it.
     */
    private static final String GRAPHICS_API_FILE = "force-graphics-api.txt";
    private static final String KEY_FIRST_LAUNCH = "isFirstLaunch";
    private static final String PREF_NAME = "AppPreferences";

    public static String GetModel() {
        return Build.MODEL;
    }

    /**
     * Reads the asset line by line, ending every line with a newline. On IOException, such as a
     * missing asset, it prints the trace and returns what was read so far, possibly empty.
     */
    private static String readAssetFile(Context context, String fileName) {
        AssetManager assetManager = context.getAssets();
        StringBuilder content = new StringBuilder();
        try {
            InputStream inputStream = assetManager.open(fileName);
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    while (true) {
                        String line = bufferedReader.readLine();
                        if (line == null) {
                            break;
                        }
                        content.append(line).append("\n");
                    }
                } catch (Throwable error) {
                    // Closes the reader on failure and attaches any close error as suppressed, so
                    // the original exception is the one rethrown.
                    try {
                        bufferedReader.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
                bufferedReader.close();
            } catch (Throwable error) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                }
                throw error;
            }
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content.toString();
    }

    /**
     * Returns the model's rule or empty. Example: model X1 listed under both objects with
     * EngineFlags.json XDFeatureSettings false gives the default entry; with it true, the
     * XDFeatureSettings entry wins.
     */
    private static String getFirstLaunchGraphicsAPIRule(Context context) {
        String rule = "";
        try {
            String deviceModel = GetModel();
            System.out.println("------->> Device Model: " + deviceModel);
            // Text that is not a JSON object, including the empty result of a missing asset,
            // throws JSONException, which is caught below and leaves the rule empty.
            JSONObject engineFlagsJson = new JSONObject(readAssetFile(context, "EngineFlags.json"));
            JSONObject androidGraphicsSwitchJson = new JSONObject(readAssetFile(context, "AndroidGraphicsAPISwitch.json"));
            JSONObject featureSettings = androidGraphicsSwitchJson.optJSONObject("XDFeatureSettings");
            JSONObject defaultSettings = androidGraphicsSwitchJson.optJSONObject("default");
            if (engineFlagsJson.optBoolean("XDFeatureSettings", false) && featureSettings != null && featureSettings.has(deviceModel)) {
                rule = featureSettings.optString(deviceModel);
            } else if (defaultSettings != null && defaultSettings.has(deviceModel)) {
                rule = defaultSettings.optString(deviceModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rule;
    }

    /**
     * Same read as readAssetFile but from disk; trimming drops the trailing newline so a one-line
     * file can match a switch case exactly.
     */
    private static String readFile(File file) {
        StringBuilder content = new StringBuilder();
        try {
            // A missing or unreadable file throws an IOException here, caught below, giving an
            // empty result.
            FileInputStream inputStream = new FileInputStream(file);
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    while (true) {
                        String line = bufferedReader.readLine();
                        if (line == null) {
                            break;
                        }
                        content.append(line).append("\n");
                    }
                } catch (Throwable error) {
                    try {
                        bufferedReader.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
                bufferedReader.close();
            } catch (Throwable error) {
                try {
                    inputStream.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                throw error;
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content.toString().trim();
    }

    private static String getPersistentFilePath(Context context, String fileName) {
        // getExternalFilesDir can return null when shared storage is unavailable, and File then
        // treats fileName as a relative path.
        File file = new File(context.getExternalFilesDir(null), fileName);
        return file.getAbsolutePath();
    }

    /**
     * Joins with one space: "-a" plus "-force-vulkan" gives "-a -force-vulkan"; a null or empty
     * newArg returns rawCmdLine, and a null or empty rawCmdLine returns newArg alone.
     */
    private static String appendCommandLineArgument(String rawCmdLine, String newArg) {
        if (newArg != null) {
            if (newArg.isEmpty()) {
                return rawCmdLine;
            }
            if (rawCmdLine == null) {
                return newArg;
            }
            return rawCmdLine.isEmpty() ? newArg : rawCmdLine + " " + newArg;
        }
        return rawCmdLine;
    }

    private static boolean isFirstLaunch(Context context) {
        // Mode 0 is private mode; an absent key defaults to true, so a fresh install counts as
        // first launch.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
        boolean isFirstLaunch = prefs.getBoolean(KEY_FIRST_LAUNCH, true);
        if (isFirstLaunch) {
            // apply updates the in-memory preferences at once, so a second call in the same
            // process already returns false; call this once per launch.
            prefs.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
        }
        return isFirstLaunch;
    }

    // First launch uses the bundled per-model rules; later launches use the persisted override file.
    public static String modifyCommandLineArgs(Context context, String rawCmdLine) {
        String cmd;
        if (isFirstLaunch(context)) {
            cmd = getFirstLaunchGraphicsAPIRule(context);
        } else {
            File file = new File(getPersistentFilePath(context, GRAPHICS_API_FILE));
            // Without the file the rule is empty and falls to the default case.
            cmd = file.exists() ? readFile(file) : "";
        }
        // Lowercasing lets "-FORCE-VULKAN" match, but the JSON rule is not trimmed, so "
        // -force-vulkan" with a leading space is ignored.
        String query = cmd.toLowerCase();
        switch (query) {
            case "-force-vulkan":
                return appendCommandLineArgument(rawCmdLine, "-force-vulkan");
            case "-force-gles30":
                return appendCommandLineArgument(rawCmdLine, "-force-gles30");
            // Unknown rules return rawCmdLine untouched, null included.
            default:
                return rawCmdLine;
        }
    }
}
