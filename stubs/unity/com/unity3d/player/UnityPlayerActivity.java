// Stand-in for the Unity engine's player activity (the engine itself can't be had here):
// a plain Activity that, as the engine does on start, lets the subclass rewrite the launch
// intent's "unity" command line and keeps the result in that extra.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
