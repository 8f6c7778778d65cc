/*
 * Helpers for taking photos. createImageFile reserves a unique JPEG file in the app's external
 * pictures directory. Given that file, buildCameraIntent builds a capture intent that tells the
 * camera app to write into it through the app's file provider URI.
 */
package com.solbevio.surefleet.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoIntents {

    public static Intent buildCameraIntent(Context ctx, String caption, String type, String action,
                                           File path) {
        Intent filePicker = new Intent();
        filePicker.setType(type);
        filePicker.setAction(Intent.ACTION_GET_CONTENT);
        filePicker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        filePicker.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Intent takePicture = new Intent(action);
        // With no path, no output URI is attached and the camera app decides where the result
        // goes.
        if (path != null) {
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(ctx,
                            "com.solbevio.surefleet.fileprovider",
                            path));
        }

        Intent chooser = Intent.createChooser(filePicker, caption);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePicture });

        // The returned intent is the capture intent, with the action passed in and the output URI
        // when a path was given.
        return takePicture;
    }

    public static File createImageFile(Context ctx) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }
}
