/*
 * Runs Unity's command line through SwitchGraphicsAPI before the player starts, and loads a native
 * library after normal creation.
 */
package com.xd.muffin;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class MuffinUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return SwitchGraphicsAPI.modifyCommandLineArgs(this, cmdLine);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any Throwable, including UnsatisfiedLinkError, is swallowed, so a library that
            // cannot load does not stop the activity.
            System.loadLibrary("msaoaidsec");
        } catch (Throwable th) {
        }
    }
}
