/*
 * Declares the asset pack operations the Unity player relies on, where downloads, state queries
 * and mobile-data confirmation report back through callback objects instead of return values.
 */
package com.unity3d.player;

import android.app.Activity;

interface IAssetPackManagerWrapper {
   void cancelAssetPackDownloads(String[] assetPackNames);

   void downloadAssetPacks(String[] assetPackNames, IAssetPackManagerDownloadStatusCallback assetPackManagerDownloadStatusCallback);

   String getAssetPackPath(String assetPackName);

   void getAssetPackStates(String[] assetPackNames, IAssetPackManagerStatusQueryCallback assetPackManagerStatusQueryCallback);

   /**
    * The returned Object is the handle that unregisterDownloadStatusListener later takes back to
    * remove this callback.
    */
   Object registerDownloadStatusListener(IAssetPackManagerDownloadStatusCallback callback);

   void removeAssetPack(String assetPackName);

   void requestToUseMobileData(Activity unityActivity, IAssetPackManagerMobileDataConfirmationCallback confirmationCallback);

   void unregisterDownloadStatusListener(Object listener);
}
