/*
 * Base for the media plugin tests. Before each test it registers MediaStoreProvider under the
 * media authority and calls MediaDevice.install. It then attaches a fresh MediaManagerPlugin to a
 * fresh DartMessenger and makes an input folder. Subclasses call the plugin's channel through call
 * and build inputs with jpeg, png and insert.
 */
package com.github.elroren.media.manager;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.github.elroren.testing.Reply;

import device.MediaDevice;
import device.MediaStoreProvider;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * MediaManagerPlugin attached as the engine attaches it, with the device's MediaStore stand-in,
 * called as Dart calls it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MediaTestBase {
    /**
     * The method channel the plugin answers on.
     */
    static final String CHANNEL = "elroren.github.com/media_manager";

    Context context;
    DartMessenger dart;
    MediaManagerPlugin plugin;
    FlutterPlugin.FlutterPluginBinding binding;
    /**
     * Folder for test inputs, "in" under the app's files folder.
     */
    File dir;

    @Before
    public void attach() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaDevice.install();
        dart = new DartMessenger();
        // No platform view registry is given; Example passes one because it also attaches the web
        // view plugin.
        binding = new FlutterPlugin.FlutterPluginBinding(context, dart, null);
        plugin = new MediaManagerPlugin();
        plugin.onAttachedToEngine(binding);
        dir = new File(context.getFilesDir(), "in");
        dir.mkdirs();
    }

    static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Keys and values alternate, e.g. args("id", 3, "quality", 0.8) gives {id=3, quality=0.8};
        // null values are kept, as HashMap allows.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    Reply call(String method, Object arguments) {
        // The Reply carries the value, error code or notImplemented flag that the tests read.
        return Reply.call(dart, CHANNEL, method, arguments);
    }

    /** A JPEG, red on its left half and blue on its right, with the EXIF orientation given. */
    File jpeg(String name, int width, int height, int exifOrientation) throws IOException {
        // RGB_565 has no alpha, so the colours are opaque.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.BLUE);
        // Columns 0 to width/2 - 1 are red, e.g. 0 to 199 for a width of 400.
        for (int x = 0; x < width / 2; x++) for (int y = 0; y < height; y++) bitmap.setPixel(x, y, Color.RED);
        File file = write(name, bitmap, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The orientation tag is added after encoding, since Bitmap.compress writes no EXIF data.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        return file;
    }

    /** A half transparent PNG. */
    File png(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Alpha 128 is what the PNG case of compressFileImage expects to survive.
        bitmap.eraseColor(Color.argb(128, 0, 255, 0));
        return write(name, bitmap, Bitmap.CompressFormat.PNG);
    }

    private File write(String name, Bitmap bitmap, Bitmap.CompressFormat format) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 applies to JPEG; PNG encoding ignores it.
            bitmap.compress(format, 95, out);
        }
        return file;
    }

    /** Whether this process still holds a descriptor on the file (its /proc/self/fd links). */
    static boolean heldOpen(File file) throws IOException {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // Canonical paths resolve the descriptor links, so a match means the file itself is
            // open.
            if (fd.getCanonicalFile().equals(file.getCanonicalFile())) return true;
        }
        return false;
    }

    static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /** A MediaStore row for the file, as the device's scanner would keep it. */
    long insert(Uri collection, File file, String mimeType, long dateAdded, long durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // getMedias orders by this date, as MediaManagerTest relies on.
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Duration is given in milliseconds.
        values.put(MediaStore.MediaColumns.DURATION, durationMs);
        // The row id is parsed from the last path segment of the inserted row's Uri.
        return Long.parseLong(context.getContentResolver().insert(collection, values).getLastPathSegment());
    }
}
