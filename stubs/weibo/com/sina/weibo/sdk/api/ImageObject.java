// Stand-in for the Weibo SDK's image part (com.sina.weibo.sdk): see WBAPIFactory.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageObject {
    public byte[] imageData;

    /** Keeps the image as JPEG bytes, so the bitmap may be recycled afterwards. */
    public void setImageData(Bitmap bitmap) {
        if (bitmap == null) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }
}
