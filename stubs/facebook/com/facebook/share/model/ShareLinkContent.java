// Stand-in for the Facebook SDK's link content (com.facebook.share): see ShareDialog.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent<ShareLinkContent, ShareLinkContent.Builder> {
    private final Uri contentUrl;
    private final String quote;

    private ShareLinkContent(Builder builder) {
        contentUrl = builder.contentUrl;
        quote = builder.quote;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public String getQuote() {
        return quote;
    }

    /**
     * This builder lacks the hashtag, people, place and ref setters of the SDK's.
     */
    public static class Builder {
        private Uri contentUrl;
        private String quote;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            this.quote = quote;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
