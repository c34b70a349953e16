// Stand-in for the Unity engine's asset pack callback type that IAssetPackManagerWrapper names.
package com.unity3d.player;

interface IAssetPackManagerDownloadStatusCallback {
}
