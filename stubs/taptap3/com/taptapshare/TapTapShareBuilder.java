// Stand-in for the TapTap SDK v3 share to the TapTap client (the maker's SDK): the post goes to the
// installed client as a plain Android share of its title, text and images, with the game's app id
// (hashtags and group label have no place there). Answers 0 when handed over, -1 when no client is installed (then the
// fail URL, if any, is opened), -2 when the client takes no share.
package com.taptapshare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tds.common.utils.TapGameUtil;

import java.util.ArrayList;

public class TapTapShareBuilder {
    private String title = "";
    private String contents = "";
    private ArrayList<Uri> images = new ArrayList<>();
    private String failUrl;
    private String appId = "";

    public TapTapShareBuilder addAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public TapTapShareBuilder addTitle(String title) {
        this.title = title;
        return this;
    }

    public TapTapShareBuilder addContents(String contents) {
        this.contents = contents;
        return this;
    }

    public TapTapShareBuilder addHashtagIds(String hashtagIds) {
        return this;
    }

    public TapTapShareBuilder addGroupLabelId(String groupLabelId) {
        return this;
    }

    public TapTapShareBuilder addFooterImageUrls(ArrayList<Uri> urls) {
        images = new ArrayList<>(urls);
        return this;
    }

    public TapTapShareBuilder addFailUrl(String failUrl) {
        this.failUrl = failUrl;
        return this;
    }

    public TapTapShareBuilder build() {
        return this;
    }

    public int share(Context context) {
        int newTask = context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK;
        String client = TapGameUtil.installedClient(context);
        if (client == null) {
            if (failUrl != null) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(failUrl)).addFlags(newTask));
                } catch (ActivityNotFoundException e) {
                    // nothing opens the page
                }
            }
            return -1;
        }
        Intent intent = new Intent(images.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                .setPackage(client)
                .setType(images.isEmpty() ? "text/plain" : "image/*")
                .putExtra("app_id", appId)
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, contents)
                .addFlags(newTask | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (images.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, images.get(0));
        if (images.size() > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        try {
            context.startActivity(intent);
            return 0;
        } catch (ActivityNotFoundException e) {
            return -2;
        }
    }
}
