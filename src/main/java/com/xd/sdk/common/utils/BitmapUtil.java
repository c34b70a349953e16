/*
 * Decodes, shrinks and encodes bitmaps, and stores shared image bytes as files in the app's
 * external pictures directory. Thumbnails are always a fixed 150 by 150 square, whatever the
 * source's aspect ratio. Each thumbnail and scaling path recycles its source bitmap, so callers
 * must not reuse the bitmap they pass in. saveImageDataInCache writes bytes on an io thread under
 * a name built from the prefix, the time and a type suffix, then reports the path or an error on
 * the main thread. deleteAllImageDataFiles later removes every file with that prefix from the same
 * directory.
 */
package com.xd.sdk.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.text.TextUtils;

import com.xd.sdk.common.base.XDGError;
import com.xd.sdk.common.callback.Callback;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class BitmapUtil {

    /**
     * Edge length in pixels of every thumbnail. The result is this square whatever shape the
     * source has.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Marks the files written by saveImageDataInCache, so deleteAllImageDataFiles removes only
     * those.
     */
    private static final String CACHE_FILE_PREFIX = "Share_temp_";

    public static Bitmap getBmpByPath(String path) throws IOException {
        FileInputStream fis = new FileInputStream(path);
        // Returns null when the data cannot be decoded as an image. Callers check for that.
        Bitmap image = BitmapFactory.decodeStream(fis);
        fis.close();
        return image;
    }

    public static Bitmap getThumbBitmap(String path) throws IOException {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        Bitmap bmp = getBmpByPath(path);
        if (bmp != null) {
            // The filter flag smooths the scaled pixels. The source is recycled right after, so
            // only the thumbnail stays usable.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            bmp.recycle();
            return thumbBmp;
        } else {
            return null;
        }
    }

    public static Bitmap getThumbBitmap(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        Bitmap thumbBitmap = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        // The caller's bitmap is recycled here and must not be drawn afterwards.
        bmp.recycle();
        return thumbBitmap;
    }

    public static Bitmap getThumbBitmap(byte[] imgData) {
        if (imgData == null || imgData.length == 0) {
            return null;
        }
        Bitmap bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
        if (bmp != null) {
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            bmp.recycle();
            return thumbBmp;
        } else {
            return null;
        }
    }

    public static byte[] bmpToByteArray(String path, boolean needRecycle) throws IOException {
        // Works on the 150 by 150 thumbnail, so the bytes returned are a small PNG, not the
        // original file.
        Bitmap thumb = getThumbBitmap(path);
        if (thumb != null) {
            return bmpToByteArray(thumb, needRecycle);
        }
        return null;
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect and the full image is kept.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycle only when the caller no longer needs the bitmap. The bytes have already been
        // written by this point.
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            XDLogger.e("bmpToByteArray error: " + e);
        }
        return result;
    }

    public static Bitmap compressBitmap(String filePath, int targetSize) {
        //缓存图片到压缩流，然后判断压缩后的大小是否小于最大限制值，如果大于则继续压缩，否则终止
        Bitmap image = BitmapFactory.decodeFile(filePath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The JPEG encoding only measures the size. The pixels returned are never compressed, only
        // scaled down. A failed decode returns null.
        if (image != null) {
            int options = 100;
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            float readSize = baos.toByteArray().length * 1.0f / 1024;
            // targetSize is in kilobytes and is compared against the encoded size divided by 1024.
            if (readSize <= targetSize) {
                return image;
            }
            // Each side is divided by the square root of the size ratio plus 0.5, so the area
            // shrinks by roughly the ratio, plus a margin. Example: 400 KB against a target of 100
            // gives ratio 4, base 2 and divisor 2.5, which turns 1000 by 800 pixels into 400 by
            // 320.
            double ratio = readSize / targetSize;
            double base = Math.sqrt(ratio);
            double exchangeRatio = 0.5;
            float sampleSize = (float) (image.getWidth() * 1.0f / (base + exchangeRatio));
            float maxH = (float) (image.getHeight() * 1.0f / (base + exchangeRatio));
            image = zoomImage(image, sampleSize, maxH);
        }
        return image;
    }

    /**
     * Applies the same size test and scaling as the path overload, but decodes from a byte array.
     */
    public static Bitmap compressBitmap(byte[] bytes, int targetSize) {
        //缓存图片到压缩流，然后判断压缩后的大小是否小于最大限制值，如果大于则继续压缩，否则终止
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (image != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int options = 100;
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            float readSize = baos.toByteArray().length * 1.0f / 1024;
            if (readSize <= targetSize) {
                return image;
            }
            double ratio = readSize / targetSize;
            double base = Math.sqrt(ratio);
            double exchangeRatio = 0.5;
            float exchangeWidth = (float) (image.getWidth() * 1.0f / (base + exchangeRatio));
            float exchangeHeight = (float) (image.getHeight() * 1.0f / (base + exchangeRatio));
            image = zoomImage(image, exchangeWidth, exchangeHeight);
        }
        return image;
    }

    /**
     * 缩放图片
     *
     * @param bm        原始bitmap
     * @param newWidth  新的宽度
     * @param newHeight 新的高度
     * @return 缩放后的bitmap
     */
    private static Bitmap zoomImage(Bitmap bm, float newWidth, float newHeight) {
        // 获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();

        // 计算缩放比例
        float scaleWidth = newWidth / width;
        // Each factor is the target size over the current size; for example, 400 over 1000 gives
        // 0.4. Width and height scale independently, so the aspect ratio can change.
        float scaleHeight = newHeight / height;

        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // 得到新的图片
        Bitmap newBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);

        //Bitmap回收处理
        if (newBitmap != bm) {
            // Reached only when a new bitmap was made. createBitmap may return the source itself,
            // and that bitmap must stay alive.
            if (!bm.isRecycled()) {
                bm.recycle();
            }
        }
        return newBitmap;
    }

    /**
     * Checks the arguments on the caller's thread. If they are invalid, it reports error 60020 at
     * once and starts no work.
     */
    public static void saveImageDataInCache(final Context context, final byte[] imageData, final Callback<String> callback) {
        if (imageData == null || imageData.length == 0 || context == null) {
            if (callback != null) {
                callback.onCallback(null, new XDGError(60020, " invalid params"));
            }
            return;
        }
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                // Runs on an io thread. Anything thrown inside subscribe reaches the error
                // consumer below and is reported as 60001.
                String dirPath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                // Null means the first bytes match no known type, which ends the save with an
                // error.
                String fileName = getFileName(imageData);
                if (fileName == null) {
                    if (!e.isDisposed()) {
                        e.onError(new Throwable("invalid byte[]: cannot get file name"));
                    }
                    return;
                }

                File destFile = new File(dirPath, fileName);
                // Names come from the current millisecond, so two saves of the same type within
                // one millisecond reuse a name. The older file is removed first.
                if (destFile.exists()) {
                    destFile.delete();
                }
                BufferedOutputStream bos = null;
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(destFile));
                    bos.write(imageData);
                    bos.flush();
                    if (!e.isDisposed()) {
                        e.onNext(destFile.getAbsolutePath());
                    }
                } catch (Exception error) {
                    if (!e.isDisposed()) {
                        e.onError(error);
                    }
                } finally {
                    try {
                        if (bos != null) {
                            bos.close();
                        }
                    } catch (IOException error) {
                        XDLogger.e("saveImageDataInCache close stream error: " + error);
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (callback != null) {
                            callback.onCallback(s, null);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Failures are reported with code 60001 and the throwable's message, or
                        // "unknown" when there is no throwable.
                        String errorMsg = (throwable == null ? "unknown" : throwable.getMessage());
                        if (callback != null) {
                            callback.onCallback(null, new XDGError(60001, errorMsg));
                        }
                    }
                });
    }

    /**
     * Lists and filters files on the caller's thread, then deletes them on an io thread. Returns
     * quietly when there is no context, no directory or no matching file.
     */
    public static void deleteAllImageDataFiles(Context context) {
        if (context == null) {
            return;
        }
        File pictureDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (pictureDir == null || !pictureDir.exists() || !pictureDir.isDirectory()) {
            return;
        }
        File[] allImageCacheFiles = pictureDir.listFiles();
        if (allImageCacheFiles == null || allImageCacheFiles.length <= 0) {
            return;
        }
        final List<File> cacheFileList = new ArrayList<>();
        for (File imgFile : allImageCacheFiles) {
            if (imgFile.getName().startsWith(CACHE_FILE_PREFIX)) {
                cacheFileList.add(imgFile);
            }
        }

        if (cacheFileList.isEmpty()) {
            return;
        }

        Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Each file is checked again, since it may already be gone by the time this runs.
                for (File exitCacheFile : cacheFileList) {
                    if (exitCacheFile.exists()) {
                        boolean deleteResult = exitCacheFile.delete();
                        if (EnvHelper.isLogDebuggable()) {
                            XDLogger.d("deleteAllImageDataFiles: " + exitCacheFile.getAbsolutePath() + " result: " + deleteResult);
                        }
                    }
                }
                // Always returns true. Individual delete results are only logged in debug builds.
                return true;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                XDLogger.i("deleteAllImageDataFiles result: " + aBoolean);
            }

            @Override
            public void onError(Throwable e) {
                XDLogger.w("deleteAllImageDataFiles failed: " + e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private static String getFileName(byte[] b) {
        try {
            // copyOfRange pads with zero bytes when the array holds fewer than four, so the check
            // still sees eight hex digits.
            byte[] fileTypeValue = Arrays.copyOfRange(b, 0, 4);
            String fileType = byteToHexString(fileTypeValue);
            String fileSuffix = null;
            // The leading hex digits are matched against three fixed prefixes. Any other data gets
            // no suffix.
            if (fileType.startsWith("FFD8FF")) {
                fileSuffix = ".jpg";
            } else if (fileType.startsWith("89504E47")) {
                fileSuffix = ".png";
            } else if (fileType.startsWith("47494638")) {
                fileSuffix = ".gif";
            }
            if (fileSuffix == null) {
                return null;
            }
            // Produces, for example, Share_temp_ followed by the millisecond time and .png.
            return CACHE_FILE_PREFIX + System.currentTimeMillis() + fileSuffix;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 字节数组转16进制字符串
     */
    private static String byteToHexString(byte[] b) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte value : b) {
            // Masking maps a negative byte into 0 to 255: -1 becomes 255 and gives "FF", while 8
            // gives "8", padded to "08" below. Each byte therefore adds exactly two uppercase
            // digits.
            int v = value & 0xFF;
            String hv = Integer.toHexString(v).toUpperCase(Locale.US);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}
