// Stand-in for Play Asset Delivery's asset pack manager, the store's download service, which can't
// be had here. The store offers the packs that the app carries in its assets under
// assetpacks/<pack>/; a fetch copies one into the app's files (assetpacks/<pack>/assets), telling
// the registered listeners each state on the main thread. Off Wi-Fi a download waits for the
// player's confirmation of mobile data, which this stand-in answers as accepted.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetPackManager {
    private static final String TAG = "AssetPackManager";
    private static final String STORE = "assetpacks/";
    // error codes of a FAILED state
    private static final int PACK_UNAVAILABLE = -2;
    private static final int DOWNLOAD_FAILED = -6;

    final Context context;
    // every state change runs on the main thread, so the fields below need no lock
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    private final Map<String, AssetPackState> fetching = new HashMap<>();
    private boolean mobileDataAccepted;

    AssetPackManager(Context context) {
        this.context = context;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        main.post(() -> listeners.add(listener));
    }

    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        TaskCompletionSource<AssetPackStates> result = new TaskCompletionSource<>();
        main.post(() -> result.setResult(states(packNames)));
        return result.getTask();
    }

    /** Starts the download of each pack not installed yet; off Wi-Fi it waits for the confirmation. */
    public Task<AssetPackStates> fetch(List<String> packNames) {
        TaskCompletionSource<AssetPackStates> result = new TaskCompletionSource<>();
        main.post(() -> {
            for (String name : packNames) {
                AssetPackState state = state(name);
                if (state.status() != AssetPackStatus.NOT_INSTALLED) continue;
                if (mobileDataAccepted || onWifi()) {
                    download(name);
                } else {
                    update(new AssetPackState(name, AssetPackStatus.WAITING_FOR_WIFI, 0, 0,
                            state.totalBytesToDownload(), 0));
                }
            }
            result.setResult(states(packNames));
        });
        return result.getTask();
    }

    /** The player accepts the download over mobile data: the waiting packs start. */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        TaskCompletionSource<Integer> result = new TaskCompletionSource<>();
        main.post(() -> {
            mobileDataAccepted = true;
            for (AssetPackState state : new ArrayList<>(fetching.values())) {
                if (state.status() == AssetPackStatus.WAITING_FOR_WIFI) download(state.name());
            }
            result.setResult(Activity.RESULT_OK);
        });
        return result.getTask();
    }

    /** Null while the pack is not installed. */
    public AssetPackLocation getPackLocation(String packName) {
        File assets = installed(packName);
        return assets.isDirectory() ? new AssetPackLocation(assets.getPath()) : null;
    }

    public Task<Void> removePack(String packName) {
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        main.post(() -> {
            delete(installed(packName).getParentFile());
            result.setResult(null);
        });
        return result.getTask();
    }

    private File installed(String packName) {
        return new File(context.getFilesDir(), STORE + packName + "/assets");
    }

    private AssetPackStates states(List<String> packNames) {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String name : packNames) states.put(name, state(name));
        return new AssetPackStates(states);
    }

    private AssetPackState state(String name) {
        if (fetching.containsKey(name)) return fetching.get(name);
        File assets = installed(name);
        if (assets.isDirectory()) {
            long size = 0;
            File[] files = assets.listFiles();
            for (File file : files) size += file.length();
            return new AssetPackState(name, AssetPackStatus.COMPLETED, 0, size, size, 100);
        }
        try {
            String[] files = storeFiles(name);
            if (files.length > 0) {
                long size = 0;
                for (String file : files) size += copy(name, file, null);
                return new AssetPackState(name, AssetPackStatus.NOT_INSTALLED, 0, 0, size, 0);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read pack " + name + ": " + e);
        }
        return new AssetPackState(name, AssetPackStatus.FAILED, PACK_UNAVAILABLE, 0, 0, 0);
    }

    /** Copies the pack's files from the store with progress, then moves them into place. */
    private void download(String name) {
        long total = state(name).totalBytesToDownload();
        File target = installed(name);
        File part = new File(target.getParentFile(), "download");
        update(new AssetPackState(name, AssetPackStatus.PENDING, 0, 0, total, 0));
        try {
            delete(part);
            part.mkdirs();
            long done = 0;
            for (String file : storeFiles(name)) {
                done += copy(name, file, new File(part, file));
                update(new AssetPackState(name, AssetPackStatus.DOWNLOADING, 0, done, total, 0));
            }
            update(new AssetPackState(name, AssetPackStatus.TRANSFERRING, 0, done, total, 0));
            if (!part.renameTo(target)) throw new IOException("cannot move " + part + " to " + target);
            update(new AssetPackState(name, AssetPackStatus.COMPLETED, 0, done, total, 100));
        } catch (IOException e) {
            Log.e(TAG, "download of " + name + " failed: " + e);
            update(new AssetPackState(name, AssetPackStatus.FAILED, DOWNLOAD_FAILED, 0, total, 0));
        }
    }

    private void update(AssetPackState state) {
        int status = state.status();
        if (status == AssetPackStatus.COMPLETED || status == AssetPackStatus.FAILED) {
            fetching.remove(state.name());
        } else {
            fetching.put(state.name(), state);
        }
        for (AssetPackStateUpdateListener listener : listeners) listener.onStateUpdate(state);
    }

    private boolean onWifi() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private String[] storeFiles(String name) throws IOException {
        String[] files = context.getAssets().list(STORE + name);
        return files == null ? new String[0] : files;
    }

    /** Reads one store file into out (or only counts it with a null out); gives its size. */
    private long copy(String name, String file, File out) throws IOException {
        long size = 0;
        try (InputStream is = context.getAssets().open(STORE + name + "/" + file);
             OutputStream os = out == null ? null : new FileOutputStream(out)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) > 0) {
                if (os != null) os.write(buffer, 0, n);
                size += n;
            }
        }
        return size;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
