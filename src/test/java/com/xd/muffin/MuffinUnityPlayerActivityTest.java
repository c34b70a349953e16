/*
 * Robolectric tests of how MuffinUnityPlayerActivity rewrites its "unity" intent extra, the
 * engine's command line, when launched. launch builds and sets up the activity with the given line
 * and returns the extra as it stands afterwards. On a first launch the device model set through
 * ShadowBuild picks a graphics flag from the assets' rule or a default table; later launches add
 * only a flag read from force-graphics-api.txt in the external files folder.
 */
package com.xd.muffin;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MuffinUnityPlayerActivityTest {

    private static String launch(String cmdLine) {
        MuffinUnityPlayerActivity activity = Robolectric.buildActivity(MuffinUnityPlayerActivity.class,
                new Intent().putExtra("unity", cmdLine)).setup().get();
        return activity.getIntent().getStringExtra("unity");
    }

    @Test
    public void firstLaunchTakesTheModelsRuleFromTheAssets() {
        // EngineFlags.json turns XDFeatureSettings on, and it lists this model
        ShadowBuild.setModel("Pixel 6");
        // The flag is appended to an existing line after a space.
        assertEquals("-a -force-vulkan", launch("-a"));
    }

    @Test
    public void firstLaunchFallsBackToTheDefaultTable() {
        ShadowBuild.setModel("SM-A125F");
        // An empty line becomes just the flag.
        assertEquals("-force-gles30", launch(""));
    }

    @Test
    public void unlistedModelKeepsTheCommandLine() {
        ShadowBuild.setModel("Unlisted");
        // A model with no rule leaves the line unchanged.
        assertEquals("-a", launch("-a"));
    }

    @Test
    public void laterLaunchTakesTheStoredOverrideOnly() throws Exception {
        ShadowBuild.setModel("Pixel 6");
        // This first launch uses up the first-launch rule; the next launch, with no override file
        // yet, adds nothing.
        launch("-a");
        // no override file: nothing is added
        assertEquals("-a", launch("-a"));
        MuffinUnityPlayerActivity activity = Robolectric.buildActivity(MuffinUnityPlayerActivity.class).get();
        File override = new File(activity.getExternalFilesDir(null), "force-graphics-api.txt");
        Files.write(override.toPath(), "-FORCE-Gles30\n".getBytes());
        // The stored value is lowercased and its newline dropped before it is appended.
        assertEquals("-a -force-gles30", launch("-a"));
        Files.write(override.toPath(), "-force-metal".getBytes());
        // This stored value adds nothing to the line.
        assertEquals("-a", launch("-a"));
    }
}
