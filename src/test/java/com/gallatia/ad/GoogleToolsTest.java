/*
 * Robolectric tests of GoogleTools' asset pack handling: setup builds the game activity, calls
 * GoogleTools.Init and drains the main looper, then each test fetches a pack, drains the looper
 * again and checks the status, sizes and files its AssetPackInfo reports. The first test keeps the
 * default network and expects the Wi-Fi confirmation; the second sets a connected Wi-Fi network
 * and expects none. Both also check CopyFileIfNeed, which copies a file named by a jar:file URL to
 * a path and answers whether it did.
 */
package com.gallatia.ad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.xd.muffin.MuffinUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GoogleToolsTest {
    private Activity activity;

    @Before
    public void init() {
        activity = Robolectric.buildActivity(MuffinUnityPlayerActivity.class).setup().get();
        GoogleTools.Init();
        // Idling runs any main-looper work queued during setup, so each test starts from settled
        // pack state.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aFetchOnMobileDataCompletesAfterTheConfirmation() {
        AssetPackInfo pack = GoogleTools.GetAssetPackInfo2();
        assertEquals(AssetPackStatus.NOT_INSTALLED, GoogleTools.GetAssetPackInfo1().GetPackStatus());
        assertEquals("", pack.GetPackPath());

        pack.Fetch();
        // The idle lets main-looper work queued by Fetch run; the assertions after it expect the
        // fetch to have finished.
        shadowOf(getMainLooper()).idle();
        assertTrue(pack.waitForWifiConfirmationShown);
        assertTrue(pack.Completed);
        assertEquals(AssetPackStatus.COMPLETED, pack.GetPackStatus());
        assertTrue(pack.GetTotalSize() > 0);
        // Completion means every byte is counted: the downloaded figure equals the total size.
        assertEquals(pack.GetTotalSize(), pack.GetDownloadeds());
        // The installed pack folder is expected to hold exactly two entries.
        assertEquals(2, new File(pack.GetPackPath()).list().length);

        File copy = new File(activity.getFilesDir(), "readme.txt");
        assertTrue(GoogleTools.CopyFileIfNeed("jar:file://assetpacks/install_time_asset_pack/readme.txt", copy.getPath()));
        assertTrue(copy.length() > 0);
        // the engine's streaming-assets URL: the archive's path, then its assets folder
        File fromArchive = new File(activity.getFilesDir(), "archived.txt");
        assertTrue(GoogleTools.CopyFileIfNeed("jar:file:///data/app/com.galsario.muffin.tap.vi-1/base.apk!/assets/assetpacks/install_time_asset_pack/readme.txt",
                fromArchive.getPath()));
        assertEquals(copy.length(), fromArchive.length());
    }

    @Test
    public void statesMapOntoEachPackInfo() {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // on Wi-Fi no confirmation; the third pack is followed too
        AssetPackInfo third = GoogleTools.GetAssetPackInfo3();
        third.Fetch();
        shadowOf(getMainLooper()).idle();
        assertFalse(third.waitForWifiConfirmationShown);
        assertTrue(third.Completed);
        assertEquals(third.GetTotalSize(), third.GetDownloadeds());

        // A pack name the manager does not know.
        AssetPackInfo unknown = new AssetPackInfo(GoogleTools.assetPackManager, "no_such_pack");
        assertFalse(unknown.HasStatus());
        // Before any status arrives, HasStatus is false and GetPackStatus reports -1; once the
        // looper idles, the unknown pack is reported as FAILED.
        assertEquals(-1, unknown.GetPackStatus());
        shadowOf(getMainLooper()).idle();
        assertEquals(AssetPackStatus.FAILED, unknown.GetPackStatus());

        File copy = new File(activity.getFilesDir(), "missing.txt");
        // A missing source answers false and leaves no destination file behind.
        assertFalse(GoogleTools.CopyFileIfNeed("jar:file://missing.txt", copy.getPath()));
        assertFalse(copy.exists());
    }
}
