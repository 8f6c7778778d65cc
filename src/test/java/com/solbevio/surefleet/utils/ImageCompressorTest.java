package com.solbevio.surefleet.utils;

import static org.junit.Assert.assertFalse;

import com.solbevio.surefleet.AppTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class ImageCompressorTest extends AppTest {

    /** J11: a photo that cannot be decoded gives no compressed copy, so the report keeps the original. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void undecodablePhotoGivesNoCopy() throws Exception {
        File photo = new File(app.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), "not an image".getBytes());
        assertFalse(ImageCompressor.compressImage(app, photo, 3).exists());
    }
}
