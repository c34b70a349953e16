// Stand-in for the Facebook SDK's mixed media content (com.facebook.share): see ShareDialog.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class ShareMediaContent extends ShareContent<ShareMediaContent, ShareMediaContent.Builder> {
    private final List<ShareMedia> media;

    private ShareMediaContent(List<ShareMedia> media) {
        this.media = media;
    }

    public List<ShareMedia> getMedia() {
        return media;
    }

    public static class Builder {
        private final List<ShareMedia> media = new ArrayList<>();

        /** A null medium is left out. */
        public Builder addMedium(ShareMedia medium) {
            if (medium != null) media.add(medium);
            return this;
        }

        public ShareMediaContent build() {
            return new ShareMediaContent(media);
        }
    }
}
