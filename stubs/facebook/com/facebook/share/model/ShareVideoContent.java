// Stand-in for the Facebook SDK's video content (com.facebook.share): see ShareDialog.
package com.facebook.share.model;

public final class ShareVideoContent extends ShareContent<ShareVideoContent, ShareVideoContent.Builder> {
    private final ShareVideo video;

    private ShareVideoContent(ShareVideo video) {
        this.video = video;
    }

    public ShareVideo getVideo() {
        return video;
    }

    /**
     * No title, description or preview-photo setter here, unlike the SDK's.
     */
    public static class Builder {
        private ShareVideo video;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(video);
        }
    }
}
