/*
 * Tests image thumbnails, properties and compression through the media channel, for MediaStore
 * rows, byte arrays and file paths. Most tests use a 400x300 JPEG tagged to be shown turned 90
 * degrees. They check that results come out at the shown size and orientation by sampling red and
 * blue pixels.
 */
package com.github.elroren.media.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** Thumbnails, properties and compression of images, from MediaStore, memory and files. */
public class ImageJobsTest extends MediaTestBase {

    /** A 400x300 JPEG turned 90 degrees by its EXIF orientation: shown as 300x400. */
    File rotated() throws Exception {
        return jpeg("rotated.jpg", 400, 300, ExifOrientation.ROTATE_90);
    }

    /**
     * Adds a MediaStore image row for the file with date added 1 and returns its id.
     */
    long album(File file) {
        return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/jpeg", 1, 0);
    }

    /** Upright: the stored image's red left half is now on top. */
    static Bitmap assertUpright(String path, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        // Samples one pixel an eighth from the top and one an eighth from the bottom, both in the
        // middle column.
        assertEquals(Color.RED, nearest(bitmap.getPixel(width / 2, height / 8)));
        assertEquals(Color.BLUE, nearest(bitmap.getPixel(width / 2, height * 7 / 8)));
        return bitmap;
    }

    static int nearest(int pixel) {
        // Classifies a pixel by whichever of red and blue is stronger, so JPEG noise near the
        // colours still passes.
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }

    void assertThumbnail(Object reply) {
        Map<?, ?> file = (Map<?, ?>) reply;
        // A thumbnail built from the image comes back with isDirty true and a .jpg path.
        assertEquals(true, file.get("isDirty"));
        String path = (String) file.get("path");
        assertTrue(path, path.endsWith(".jpg"));
        // The shown 300x400 is scaled by max(100/300, 100/400) = 1/3 to cover the 100x100 target,
        // giving 100x133.
        assertUpright(path, 100, 133);
    }

    @Test
    public void albumImageThumbnail() throws Exception {
        assertThumbnail(call("getAlbumMediaThumbnail", args("mediaType", 0, "id", album(rotated()), "quality", 0.8,
                "targetWidth", 100, "targetHeight", 100, "timeUs", 0)).value());
    }

    @Test
    public void memoryImageThumbnail() throws Exception {
        assertThumbnail(call("getMemoryMediaThumbnail", args("mediaType", 0, "bytes", bytes(rotated()), "quality", 0.8,
                "targetWidth", 100, "targetHeight", 100, "timeUs", 0)).value());
    }

    @Test
    public void fileImageThumbnail() throws Exception {
        assertThumbnail(call("getFileMediaThumbnail", args("mediaType", 0, "path", rotated().getAbsolutePath(), "quality", 0.8,
                "targetWidth", 100, "targetHeight", 100, "timeUs", 0)).value());
    }

    @Test
    public void albumImageProperties() throws Exception {
        File image = rotated();
        // Width and height are the shown size after the EXIF turn, not the stored 400x300.
        assertEquals(args("width", 300, "height", 400), call("getAlbumMediaProperties", args("mediaType", 0, "id", album(image))).value());
        // The file must not be left open after its properties are read, whether reading succeeds
        // or fails.
        assertFalse(heldOpen(image));
        File text = new File(dir, "text.jpg");
        Files.write(text.toPath(), new byte[]{1, 2, 3});
        // Three bytes are not an image; the error reaches Dart with the code
        // IllegalArgumentException.
        assertEquals("IllegalArgumentException", call("getAlbumMediaProperties", args("mediaType", 0, "id", album(text))).code);
        assertFalse(heldOpen(text));
    }

    @Test
    public void memoryImageProperties() throws Exception {
        assertEquals(args("width", 300, "height", 400), call("getMemoryMediaProperties", args("mediaType", 0, "bytes", bytes(rotated()))).value());
        assertEquals("IllegalArgumentException", call("getMemoryMediaProperties", args("mediaType", 0, "bytes", new byte[]{1, 2, 3})).code);
    }

    @Test
    public void fileImageProperties() throws Exception {
        // With orientation NORMAL the stored size is reported as it is.
        assertEquals(args("width", 400, "height", 300), call("getFileMediaProperties", args("mediaType", 0,
                "path", jpeg("upright.jpg", 400, 300, ExifOrientation.NORMAL).getAbsolutePath())).value());
        assertEquals(args("width", 300, "height", 400), call("getFileMediaProperties", args("mediaType", 0, "path", rotated().getAbsolutePath())).value());
    }

    @Test
    public void compressAlbumImage() throws Exception {
        String path = (String) call("compressAlbumImage", args("id", album(rotated()), "quality", 0.9, "targetWidth", 100, "targetHeight", 100)).value();
        assertTrue(path.endsWith(".jpg"));
        // Compression fits inside the target: min(100/300, 100/400) = 1/4 gives 75x100, unlike the
        // covering thumbnail size.
        assertUpright(path, 75, 100);
    }

    @Test
    public void compressImage() throws Exception {
        // Without targets the shown 300x400 is kept; with only targetWidth 100 the height follows
        // the ratio, 400*100/300 = 133.
        assertUpright((String) call("compressImage", args("bytes", bytes(rotated()), "quality", 0.9)).value(), 300, 400);
        assertUpright((String) call("compressImage", args("bytes", bytes(rotated()), "quality", 0.9, "targetWidth", 100)).value(), 100, 133);
    }

    @Test
    public void compressFileImage() throws Exception {
        assertUpright((String) call("compressFileImage", args("path", rotated().getAbsolutePath(), "quality", 0.9,
                "targetWidth", 100, "targetHeight", 100)).value(), 75, 100);
        String png = (String) call("compressFileImage", args("path", png("alpha.png", 40, 30).getAbsolutePath(), "quality", 0.9,
                "targetWidth", 20, "targetHeight", 20)).value();
        // A PNG source stays a PNG, and its half transparent pixels keep alpha 128.
        assertTrue(png, png.endsWith(".png"));
        Bitmap bitmap = BitmapFactory.decodeFile(png);
        // 40x30 fitted into 20x20 scales by 1/2, so the width is 20.
        assertEquals(20, bitmap.getWidth());
        assertEquals(128, Color.alpha(bitmap.getPixel(5, 5)));
    }

    /** EXIF orientation values. */
    interface ExifOrientation {
        /**
         * EXIF orientation 1 shows the image as stored; 6 shows it turned 90 degrees clockwise.
         */
        int NORMAL = 1;
        int ROTATE_90 = 6;
    }
}
