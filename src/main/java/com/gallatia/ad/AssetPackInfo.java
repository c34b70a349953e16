/*
 * Tracks one asset pack by name: it asks the AssetPackManager once for that pack's state, caches
 * the state and byte counts in public fields, and offers getters plus fetch and remove calls that
 * act on the same name. The query answers asynchronously, so GetPackStatus returns -1 and
 * HasStatus false until the answer arrives or other code writes the public fields. The manager
 * must be set before Init runs, and only the two-argument constructor sets it.
 */
package com.gallatia.ad;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AssetPackInfo {

    public Activity currentActive;
    public String assetPackName = "install_time_asset_pack";
    private final String TAG ="PAD";
    public AssetPackState assetPackStatus;
    public boolean isDone =false;
    public boolean Completed = false;

    public boolean waitForWifiConfirmationShown = false;
    public long downloaded =0 ,totalSize =0;
    AssetPackManager assetPackManager;

    public AssetPackInfo(){}

    public AssetPackInfo(AssetPackManager m,String newName){
        assetPackManager = m;
        // The activity comes from UnityPlayer.currentActivity, and the state query starts at once
        // inside the constructor.
        Activity currentActivity = UnityPlayer.currentActivity;
        Init(currentActivity,newName);
    }

    public void Init(Activity activity,String packName)
    {
        currentActive = activity;
        assetPackName = packName;
        // Only this one pack is queried; the listener runs later, so the fields stay at their
        // defaults until it completes.
        assetPackManager.getPackStates(Collections.singletonList(assetPackName))
            .addOnCompleteListener(new OnCompleteListener<AssetPackStates>() {
                @Override
                public void onComplete(Task<AssetPackStates> task)
                {
                    try
                    {
                        // getResult throws if the task failed, and a name missing from the map
                        // gives null, which throws on the next line; both cases reach the catch
                        // and leave the cached state unchanged and isDone false.
                        AssetPackStates assetPackStates = task.getResult();

                        AssetPackState assetPackState = assetPackStates.packStates().get(assetPackName);
                        Log.d(TAG, "status: " + assetPackState.status()
                                + ", name: "  + assetPackState.name()
                                + ", errorCode: "+assetPackState.errorCode()
                                + ", bytesDownloaded: " + assetPackState.bytesDownloaded() + ", totalBytesToDownload: " + assetPackState .totalBytesToDownload() + ", transferProgressPercentage: " + assetPackState.transferProgressPercentage());
                        // isDone only records that a query answer arrived, not that the pack is
                        // downloaded; Completed is not set in this class.
                        isDone = true;

                        assetPackStatus= assetPackState;
                        downloaded = assetPackState.bytesDownloaded();
                        totalSize = assetPackState.totalBytesToDownload();

                    }
                    catch (Exception e){
                        Log.d("LD: error:",e.getMessage());
                    }


                }
            });
    }

    public String GetPackPath()
    {
        String path = "";

        // getPackLocation gives null for a pack with no location, and the empty string is then
        // returned, so callers test for "" rather than null.
        AssetPackLocation assetPackLocation = assetPackManager.getPackLocation(assetPackName);
        if (assetPackLocation != null)
        {
            String assetsFolderPath = assetPackLocation.assetsPath();
            Log.d(TAG, "assetsFolderPath:" + assetsFolderPath);
            path = assetsFolderPath;
        }
        else
        {
            Log.e(TAG, "assetPackName not found " + assetPackName);
        }
        return path;
    }

    public int GetPackStatus()
    {
        // -1 stands for "no state received yet" to callers.
        int status = (-1);
        if(assetPackStatus!=null)
        {
            status = assetPackStatus.status();
        }
        return status;
    }

    public long GetDownloadeds()
    {
        return downloaded;
    }

    public long GetTotalSize()
    {
        return totalSize;
    }

    public boolean HasStatus()
    {
        if(assetPackStatus!=null)
        {
            return true;
        }
        return false;
    }

    public void Fetch()
    {
        List<String> packageNames = new ArrayList<String>();
        packageNames.add(assetPackName);
        // The returned task is not kept, so progress is seen only through a state listener on the
        // same manager.
        assetPackManager.fetch(packageNames);
    }

    public void Delete()
    {
        // The cached status and byte counts here are not reset after removal.
        assetPackManager.removePack(assetPackName);
    }

}
