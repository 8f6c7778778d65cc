/*
 * Checks that ImageCompressor.compressImage, given a cache file holding plain text instead of an
 * image, returns a File that does not exist, with Robolectric's bitmap decoding set to reject
 * invalid data.
 */
package com.solbevio.surefleet.utils;

import static org.junit.Assert.assertFalse;

import com.solbevio.surefleet.AppTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

public class ImageCompressorTest extends AppTest {

    /** A photo that cannot be decoded gives no compressed copy, so the report keeps the original. */
    @Test
    public void undecodablePhotoGivesNoCopy() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode as a phone does: no image, no bitmap
        File photo = new File(app.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), "not an image".getBytes());
        // Only the result's absence is asserted; the input photo itself is not checked.
        assertFalse(ImageCompressor.compressImage(app, photo, 3).exists());
    }
}
