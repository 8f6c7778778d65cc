/*
 * Produces a smaller, upright JPEG copy of a photo in the app cache. It first sends a change
 * notice for the file's provider URI, then reads the EXIF orientation into a rotation. Next it
 * decodes the pixels and shrinks them so the longer side fits a limit set by the quality level.
 * Finally it rotates the result and writes it at full JPEG quality to a new temp file. An EXIF
 * error leaves the rotation at 0 and does not stop the copy.
 */
package com.solbevio.surefleet.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.support.v4.content.FileProvider;

import com.solbevio.surefleet.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageCompressor {
    /**
     * Quality 2 allows 1500 pixels on the longer side, 3 allows 1920, and any other value 960. The
     * temp file is returned either way; after a decode or write failure it has already been
     * deleted.
     */
    public static File compressImage(Context ctx, File file, int quality) throws IOException {
        Bitmap bitmap = null;

        int rotate = 0;
        try {
            App.getInstance().getContentResolver().notifyChange(FileProvider.getUriForFile(ctx,
                    "com.solbevio.surefleet" +
                            ".fileprovider", file), null);

            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Orientations other than the three plain rotations, including the mirrored ones,
            // leave rotate at 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Matrix mat = new Matrix();
        mat.postRotate(rotate);
        File compressedImage = File.createTempFile("tmp_", ".jpeg", App.getInstance().getCacheDir());
        try (OutputStream outStream = new FileOutputStream(compressedImage)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses half the memory per pixel of ARGB_8888 and drops alpha, which JPEG
            // output cannot hold anyway.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // If decoding fails the bitmap is null and the next line throws, which lands in the
            // catch below.
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            // Resize the bitmap so the image dimensions fit within the chosen size
            int maxToSize = 960;
            float origHeight = bitmap.getHeight();
            float origWidth = bitmap.getWidth();
            switch (quality) {
                case 2:
                    maxToSize = 1500;
                    break;
                case 3:
                    maxToSize = 1920;
                    break;
            }
            if (origWidth > maxToSize || origHeight > maxToSize) {

                int targetHeight = maxToSize;
                int targetWidth = maxToSize;
                // See if image need to scale proportionately
                if (origWidth > origHeight) {
                    //landscape
                    float ratio = origWidth / maxToSize;
                    targetHeight = (int) (origHeight / ratio);
                } else if (origHeight > origWidth) {
                    //portrait
                    float ratio = origHeight / maxToSize;
                    targetWidth = (int) (origWidth / ratio);
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);

            }

            // Rotation runs after scaling, so it works on the smaller bitmap. A 90 or 270 turn
            // swaps width and height, and the limit still bounds the longer side.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(),
                    mat, true);


            // All size reduction comes from the pixel dimensions, because JPEG quality is fixed at
            // 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            // No compressed copy: the caller keeps the original file.
            compressedImage.delete();
        }


        return compressedImage;
    }
}
