/*
 * Static helpers for image files and bitmaps: registering a file with the media scanner, decoding
 * a JPEG into a bitmap bounded by a maximum side and then rotated, and compressing YUV frames or
 * bitmaps into JPEG bytes. decodeJpegScaled chains a coarse sample-size decode, an exact
 * scaleBitmap pass and rotateBitmap. Each private helper recycles its input whenever it returns a
 * different bitmap, so callers must keep only the returned bitmap. Failures surface as false or
 * null rather than as exceptions.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImageUtils {

    /**
     * Decodes only the bounds to learn the MIME type, renames the file so its name ends in the
     * matching extension, then asks the media scanner to scan it. For example, a JPEG at "/x/pic"
     * becomes "/x/pic.jpg" before the broadcast.
     */
    public static boolean addImageToGallery(Context context, String picPath) {
        boolean success = false;
        if (picPath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picPath, options);
            String mMimeType = options.outMimeType;
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String ext = mime.getExtensionFromMimeType(mMimeType);
            ext = "." + ext;
            if (!picPath.endsWith(ext)) {
                String newPicPath = picPath + ext;
                File newFile = new File(newPicPath);
                File oldFile = new File(picPath);
                boolean renamed = oldFile.renameTo(newFile);
                if (renamed) {
                    picPath = newPicPath;
                } else {
                    // The scan is skipped when the rename fails, because the file would be
                    // registered under a name without its extension.
                    return success;
                }
            }

            try {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(picPath))));

                // Success means only that the broadcast was sent, not that scanning finished.
                success = true;
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * Get decode jpeg bitmap and rotate.
     * @param jpegData jpeg data
     * @param maxSideLength maximum side length, 0 or less for no scaling
     * @param rotation   rotate value
     * @param outWH      W,H size
     * @return bitmap
     */
    public static Bitmap decodeJpegScaled(byte[] jpegData, int maxSideLength, int rotation, int[] outWH) {
        Bitmap bitmap = null;
        if (jpegData == null || jpegData.length == 0) {
            return bitmap;
        }

        try {
            int scale = 1;
            if (maxSideLength > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);

                // Integer division rounds the sample size down, and the decoder may round it down
                // further to a power of two. For example, 4000x3000 with a maximum of 1024 gives 3
                // and 2, hence 3, and the decode may come out at 2000x1500, still above the limit.
                int wScale = options.outWidth/maxSideLength;
                int hScale = options.outHeight/maxSideLength;
                scale = Math.max(wScale, hScale);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);


            // This second pass brings the coarse decode down to the exact bound, e.g. 2000x1500 to
            // 1024x768.
            if (maxSideLength > 0 &&  (bitmap.getWidth() > maxSideLength || bitmap.getHeight() > maxSideLength)) {
                bitmap = scaleBitmap(bitmap, maxSideLength);
            }

            if(bitmap != null){
                // outWH needs at least two slots. It is rewritten after rotation, because a
                // 90-degree turn swaps width and height.
                outWH[0] = bitmap.getWidth();
                outWH[1] = bitmap.getHeight();
                if (rotation != 0) {
                    bitmap = rotateBitmap(rotation, bitmap);
                    if(bitmap != null){
                        outWH[0] = bitmap.getWidth();
                        outWH[1] = bitmap.getHeight();
                    }

                }
            }
        } catch (Throwable e) {
            // Any Throwable, including running out of memory, yields null; outWH may already hold
            // values from the earlier steps.
            bitmap = null;
        }
        return bitmap;
    }

    public static  byte[] yuvToJpeg(byte[] yuvData, int imageFormat, int width, int height, int quality) {

        byte[] jpeg = null;
        if (yuvData != null) {
            ByteArrayOutputStream baos = null;
            // Null strides let YuvImage assume unpadded rows and derive the row bytes from the
            // format and width.
            YuvImage yuvImage = new YuvImage(yuvData, imageFormat, width, height, null);
            try {
                baos = new ByteArrayOutputStream();
                // Compresses the whole frame; quality follows the JPEG scale of 0 to 100.
                boolean isSuccess = yuvImage.compressToJpeg(new Rect(0, 0, width, height), quality,
                        baos);
                if (isSuccess) {
                    jpeg = baos.toByteArray();
                }
            } catch (Exception e) {
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (Throwable ex) {
                    }
                }
            }
        }
        return jpeg;
    }
    public static  byte[] bitmapToJpeg(Bitmap bitmap, int quality) {

        byte[] jpeg = null;
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                // A null bitmap throws inside the try, which makes the method return null.
                boolean isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                if (isSuccess) {
                    jpeg = baos.toByteArray();
                }
            } catch (Exception e) {
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (Throwable ex) {
                    }
                }
            }
        return jpeg;
    }

    /**
     * Uses the smaller of the two ratios so that both sides fit inside the limit while the aspect
     * ratio is kept, and truncates the results to ints. For 2000x1500 with a maximum of 1024, the
     * ratios are 0.512 and 0.683, giving 1024x768. The source is recycled even when scaling
     * throws, and null is returned in that case.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int maxSideLen) {
        Bitmap scaledBitmap = null;
        try {
            float wScale = maxSideLen*1.0f/bitmap.getWidth();
            float hScale = maxSideLen*1.0f/bitmap.getHeight();
            float scale = Math.min(wScale, hScale);
            int dw = (int)(bitmap.getWidth()*scale);
            int dh = (int)(bitmap.getHeight()*scale);
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, dw, dh, false);
        } catch (Throwable e) {
        } finally {
            if (bitmap != null && !bitmap.isRecycled() && scaledBitmap != bitmap) {
                bitmap.recycle();
            }
        }
        return scaledBitmap;
    }

    /**
     * createBitmap may hand back the same bitmap when nothing changes, so the source is recycled
     * only when a different bitmap was produced or when creation ran out of memory.
     */
    private static Bitmap rotateBitmap(int degree, Bitmap bm) {
        Bitmap rotatedBitmap = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        try {
            rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        } catch (OutOfMemoryError error) {
            rotatedBitmap = null;
        } finally {
            if(bm != null && !bm.isRecycled() && bm != rotatedBitmap){
                bm.recycle();
            }
        }
        return rotatedBitmap;
    }
}
