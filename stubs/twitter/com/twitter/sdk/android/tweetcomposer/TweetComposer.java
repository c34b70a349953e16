// Stand-in for Twitter Kit's tweet composer (com.twitter.sdk.android): the tweet goes to the
// installed Twitter app (com.twitter.android) as a share of its text, link and image; without the
// app it opens the web composer in a browser.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.twitter.sdk.android.core.Twitter;

import java.net.URL;

public class TweetComposer {
    public static final String TWITTER_PACKAGE = "com.twitter.android";

    public static class Builder {
        private final Context context;
        private String text;
        private URL url;
        private Uri image;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Twitter Kit throws on a null text, url or image and on one set twice; this stub takes
         * any of them, null or again, the last one winning.
         */
        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Intent createIntent() {
            Twitter.getConfig();
            String tweet = text == null ? "" : text;
            if (url != null) tweet = tweet.isEmpty() ? url.toString() : tweet + " " + url;
            try {
                context.getPackageManager().getPackageInfo(TWITTER_PACKAGE, 0);
                Intent intent = new Intent(Intent.ACTION_SEND).setPackage(TWITTER_PACKAGE).putExtra(Intent.EXTRA_TEXT, tweet);
                if (image == null) return intent.setType("text/plain");
                return intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, image).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (PackageManager.NameNotFoundException e) {
                Uri web = Uri.parse("https://twitter.com/intent/tweet").buildUpon().appendQueryParameter("text", text == null ? "" : text)
                        .appendQueryParameter("url", url == null ? "" : url.toString()).build();
                return new Intent(Intent.ACTION_VIEW, web);
            }
        }
    }
}
