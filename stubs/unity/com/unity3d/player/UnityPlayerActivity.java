// Stand-in for the Unity engine's player activity (the engine itself can't be had here):
// a plain Activity that, as the engine does on start, lets the subclass rewrite the launch
// intent's "unity" command line and keeps the result in that extra, and shows the engine's text
// field (the view the game's scripts reach by its id).
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

public class UnityPlayerActivity extends Activity {
    public static final int TEXT_FIELD_ID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
        EditText textField = new EditText(this);
        textField.setId(TEXT_FIELD_ID);
        setContentView(textField);
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
