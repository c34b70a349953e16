/*
 * Sets up one shared AssetPackManager and three AssetPackInfo trackers for fixed pack names. It
 * then registers a listener that routes each state update to the tracker with the matching name
 * and writes progress, completion and the Wi-Fi prompt flag into that tracker's fields. Init must
 * run before the getters, which otherwise return null. CopyFileIfNeed separately copies a file
 * from the app's bundled assets to a given path, replacing any file already there.
 */
package com.gallatia.ad;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GoogleTools {
    private static final String TAG ="PAD";

    /**
     * These are null until Init runs. Each one's fields are written both by its own query and by
     * the listener below.
     */
    public static AssetPackInfo assetPackInfo1,assetPackInfo2,assetPackInfo3;

    static AssetPackManager assetPackManager;
    public static void Init()
    {
        // One manager is shared by the three trackers and the listener, so all fetch, remove and
        // state calls go through it.
        assetPackManager = AssetPackManagerFactory.getInstance(UnityPlayer.currentActivity.getApplicationContext());

        assetPackInfo1= new AssetPackInfo(assetPackManager,"install_time_asset_pack");
        assetPackInfo2 =new AssetPackInfo(assetPackManager,"fast_follow_asset_pack1");
        assetPackInfo3 =new AssetPackInfo(assetPackManager,"fast_follow_asset_pack2");

        AssetPackStateUpdateListener listener =new AssetPackStateUpdateListener() {
            @Override
            public void onStateUpdate(final AssetPackState assetPackState) {

                AssetPackInfo packInfo;
                // Names are matched in the order 1, 2, 3; an update for any other pack is logged
                // and ignored.
                if(assetPackState.name().equals(assetPackInfo1.assetPackName))
                {
                    packInfo = assetPackInfo1;
                }
                else if( assetPackState.name().equals(assetPackInfo2.assetPackName) )
                {
                    packInfo = assetPackInfo2;
                }
                else if( assetPackState.name().equals(assetPackInfo3.assetPackName) )
                {
                    packInfo = assetPackInfo3;
                }
                else{
                    Log.i(TAG, assetPackState.name()+" onStateUpdate return "+assetPackInfo1.assetPackName+"  "+assetPackInfo2.assetPackName);
                    return;
                }

                // The latest state is stored before the switch, so GetPackStatus reflects every
                // update, including statuses the switch does not handle.
                packInfo.assetPackStatus= assetPackState;
                switch (assetPackState.status()) {
                    case AssetPackStatus.PENDING:
                        //开始下载AssetPack
                        Log.i(TAG, assetPackState.name()+ "Pending");
                        break;
                    case AssetPackStatus.DOWNLOADING:
                        //正在下载中，记录已下载的文件大小和总文件大小，并输出下载进度
                        packInfo.downloaded = assetPackState.bytesDownloaded();
                        packInfo.totalSize = assetPackState.totalBytesToDownload();

                        // With 25,000,000 of 100,000,000 bytes this logs PercentDone=25.00. Byte
                        // counts change only in this case, so afterwards they keep their last
                        // DOWNLOADING values.
                        Log.i(TAG, assetPackState.name()+ "PercentDone=" + String.format( "%.2f", ((double) packInfo.downloaded * 100.0 / (double) packInfo.totalSize)));
                        break;
                    case AssetPackStatus.TRANSFERRING:
                        //下载完成，正在解压文件
                        break;
                    case AssetPackStatus.COMPLETED:
                        //AssetPack已下载到本地
                        packInfo.Completed=true;
                        Log.i(TAG,assetPackState.name()+ "AssetPack 下载完成");
                        break;
                    case AssetPackStatus .FAILED:
                        //下载失败，输出错误码
                        Log.e(TAG, String.valueOf(assetPackState.errorCode()));
                        break;
                    case AssetPackStatus.WAITING_FOR_WIFI:
                        // The flag lets the cellular-data dialog appear at most once per tracker
                        // even when WAITING_FOR_WIFI repeats. The result callback only logs the
                        // user's choice.
                        if (!packInfo.waitForWifiConfirmationShown) {
                            assetPackManager.showCellularDataConfirmation(UnityPlayer.currentActivity)
                                    .addOnSuccessListener(new OnSuccessListener<Integer>() {
                                        @Override
                                        public void onSuccess(Integer resultCode) {
                                            if (resultCode == Activity.RESULT_OK) {
                                                Log.d(TAG, assetPackState.name() + "Confirmation dialog has been accepted.");
                                            } else if (resultCode == Activity.RESULT_CANCELED) {
                                                Log.d(TAG,assetPackState.name() + "Confirmation dialog has been denied by the user.");
                                            }
                                        }
                                    });

                            packInfo.waitForWifiConfirmationShown = true;
                        }
                        break;
                }
            }
        } ;

        // Registration comes after the three trackers exist, because the listener reads their
        // names on every update.
        assetPackManager.registerListener(listener);
    }

    public static AssetPackInfo GetAssetPackInfo1()
    {
        return assetPackInfo1;
    }

    public static AssetPackInfo GetAssetPackInfo2()
    {
        return assetPackInfo2;
    }

    public static AssetPackInfo GetAssetPackInfo3()
    {
        return assetPackInfo3;
    }

    /**
     * Returns true only after the whole stream has been written. On IOException it deletes the
     * destination and returns false.
     */
    public static boolean CopyFileIfNeed(String srcFilePath,String npath)
    {
        // AssetManager.open takes a path relative to the assets root, so the URL prefix is removed,
        // and so is the archive's path up to its assets folder (".../base.apk!/assets/").
        srcFilePath = srcFilePath.replace("jar:file://", "");
        int assetsRoot = srcFilePath.indexOf("!/assets/");
        if (assetsRoot >= 0)
        {
            srcFilePath = srcFilePath.substring(assetsRoot + "!/assets/".length());
        }
        Log.d(TAG, "copyFileIfNeed(): srcFilePath= " + srcFilePath + " , desFilePath= " + npath);
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        AssetManager am = context.getApplicationContext().getAssets();
        File desFile = new File(npath);
        try {
            // An existing file is deleted and recreated, so the copy always overwrites and never
            // appends.
            if (desFile.exists())
            {
                desFile.delete();
            }
            desFile.createNewFile();
            InputStream is = am.open(srcFilePath);
            if (is == null)
            {
                Log.e(TAG, "copyFileIfNeed(): the src is NOT existed, FILE= " + srcFilePath);
                return false;
            }

            FileOutputStream fos = new FileOutputStream(desFile);
            byte[] temp = new byte[4096];
            int i = 0, sumKB = 0;
            // The loop copies up to 4096 bytes per pass and ends when read stops returning a
            // positive count. sumKB adds up the bytes read so far, and the log reports it in
            // bytes.
            while ((i = is.read(temp)) > 0)
            {
                sumKB += i;
                Log.d(TAG, "copyFileIfNeed(): copy SIZE= " + sumKB +" B");

                fos.write(temp, 0, i);
                fos.flush();
            }
            is.close();
            fos.close();
            return true;


        } catch (IOException e)
        {
            Log.e(TAG, "copyFileIfNeed(): " + e);
            // This removes the partly written file, so a failed copy does not leave a truncated
            // file at npath.
            desFile.delete();
        }

        return false;
    }
}
