/*
 * Reads text assets and converts between file paths and MediaStore content URIs. Failures are
 * logged through XDLogger and reported as null rather than thrown. Each query closes its cursor
 * through try-with-resources, which also accepts a null cursor.
 */
package com.xd.sdk.common.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /**
     * 读取 assets 中的文本文件，读取失败返回 null
     */
    public static String getJsonFromAssetsFile(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4 KB chunks until read returns -1, then decodes all the bytes at once as
            // UTF-8, so a multi-byte character split across two chunks stays intact.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            XDLogger.e("read assets file " + fileName + " error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Uri 对应的本地文件路径：file 与无 scheme 的取其路径，content 查询媒体库的 _data 列；取不到返回 null
     */
    public static String getMatchedPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Schemes other than file and content, such as http, have no local path.
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // Only the first row is read. getColumnIndex returns -1 when the provider lacks
                // the _data column, and that gives null.
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (Exception e) {
            XDLogger.w("getMatchedPath error: " + e.getMessage());
        }
        return null;
    }

    /**
     * 媒体库中该路径图片的 content Uri，没有收录时返回 null
     */
    public static Uri getImageContentUriByFilePath(Context context, String filePath) {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media._ID};
        try (Cursor cursor = context.getContentResolver().query(images, projection,
                MediaStore.Images.Media.DATA + "=?", new String[]{filePath}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is _ID, the only projected column; an ID of 42 is appended to the
                // images URI as its last path segment.
                return ContentUris.withAppendedId(images, cursor.getLong(0));
            }
        } catch (Exception e) {
            XDLogger.w("getImageContentUriByFilePath error: " + e.getMessage());
        }
        return null;
    }
}
