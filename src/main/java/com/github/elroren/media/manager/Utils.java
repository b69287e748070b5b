/*
 * Static helpers for media: reading display dimensions, EXIF rotation and video metadata from a
 * content Uri, a file path or a byte array; writing a Bitmap to a temporary file; and copying
 * bytes between descriptors, paths and content Uris. The getProperties variants call the matching
 * getOrientation to swap width and height when an image is turned a quarter turn. Each copy helper
 * sends its data through _copyTo and releases its streams with closeSilently in a finally block,
 * so resources are freed even when reading or writing throws. Temporary files get a random UUID
 * name inside the app's external "media_manager" folder.
 */
package com.github.elroren.media.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Utils {

    /**
     * Flushes, then closes, each argument in order and swallows every IOException, so one failing
     * close does not stop the rest. A null array or null elements are skipped, which lets callers
     * pass streams that were never opened because an earlier step threw.
     */
    public static void closeSilently(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable closeable : closeables) {
            if (closeable == null) continue;
            try {
                // Flushing first pushes buffered output to its target before closing; a failed
                // flush is ignored and close still runs.
                if (closeable instanceof Flushable) {
                    try {
                        ((Flushable) closeable).flush();
                    } catch (IOException ignored) {
                    }
                }
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads until read returns -1 and writes only the n bytes just read, since the last read
     * usually fills the buffer only partly. Neither stream is closed here; the caller owns both.
     */
    private static void _copyTo(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[8 * 1024];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, n);
        }
    }

    public static File getCacheDir(Context context) {
        return context.getExternalFilesDir("media_manager");
    }

    /**
     * Only builds a path and does not create the file. For example, suffix "png" gives
     * "<uuid>.png"; a null or empty suffix gives a name with no extension.
     */
    public static File getTempFile(Context context, String suffix) {
        String name = UUID.randomUUID().toString();
        if (suffix != null && !suffix.isEmpty()) {
            name = name + "." + suffix;
        }
        File folder = getCacheDir(context);
        return new File(folder, name);
    }

    /**
     * Returns the absolute path of the written file. Bitmaps with an alpha channel are saved as
     * PNG so transparency is kept; all others are saved as JPEG with the given quality.
     */
    public static String writeToFile(Context context, Bitmap bitmap, int quality) throws FileNotFoundException {
        FileOutputStream outputStream = null;
        String path;
        try {
            Bitmap.CompressFormat format;
            if (bitmap.hasAlpha()) {
                format = Bitmap.CompressFormat.PNG;
                path = Utils.getTempFile(context, "png").getAbsolutePath();
            } else {
                format = Bitmap.CompressFormat.JPEG;
                path = Utils.getTempFile(context, "jpg").getAbsolutePath();
            }
            outputStream = new FileOutputStream(path);
            bitmap.compress(format, quality, outputStream);
        } finally {
            // Runs even if compress throws; if the FileOutputStream constructor failed,
            // outputStream is still null and is skipped.
            closeSilently(outputStream);
        }
        return path;
    }

    /**
     * Opens the Uri read-only through the content resolver; the caller must close the returned
     * descriptor.
     */
    public static ParcelFileDescriptor createFileDescriptor(Context context, Uri uri) throws FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.openFileDescriptor(uri, "r");
    }

    /**
     * Returns the EXIF rotation in degrees, read from a stream over a read-only descriptor for the
     * Uri.
     */
    public static int getOrientation(Context context, Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = null;
        InputStream inputStream = null;
        try {
            parcelFileDescriptor = createFileDescriptor(context, uri);
            // A null descriptor becomes a FileNotFoundException carrying the Uri text, rather than
            // failing later on a null dereference.
            if (parcelFileDescriptor == null) throw new FileNotFoundException(uri.toString());
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            inputStream = new FileInputStream(fileDescriptor);
            ExifInterface exifInterface = new ExifInterface(inputStream);
            return exifInterface.getRotationDegrees();
        } finally {
            // The stream is listed before the descriptor it reads from, so it is closed first.
            closeSilently(inputStream, parcelFileDescriptor);
        }
    }

    /**
     * Same EXIF rotation lookup, reading from a file path.
     */
    public static int getOrientation(String path) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            ExifInterface exifInterface = new ExifInterface(inputStream);
            return exifInterface.getRotationDegrees();
        } finally {
            closeSilently(inputStream);
        }
    }

    /**
     * Same EXIF rotation lookup on bytes held in memory; closing a ByteArrayInputStream has no
     * effect, but the pattern matches the other variants.
     */
    public static int getOrientation(byte[] bytes) throws IOException {
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(bytes);
            ExifInterface exifInterface = new ExifInterface(inputStream);
            return exifInterface.getRotationDegrees();
        } finally {
            closeSilently(inputStream);
        }
    }

    /**
     * Returns "width" and "height" as they appear once rotation is applied, plus "duration" in
     * whole seconds for videos. Any media type other than image or video raises AssertionError.
     */
    public static Map<String, Object> getProperties(Context context, int mediaType, Uri uri) throws IOException {
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            ParcelFileDescriptor parcelFileDescriptor = createFileDescriptor(context, uri);
            if (parcelFileDescriptor == null) throw new FileNotFoundException(uri.toString());
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes only the header, filling outWidth and outHeight without allocating pixels;
            // outWidth and outHeight stay -1 when the data can't be decoded, which the check below
            // relies on.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;

            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            // Closed before getOrientation, which opens a second descriptor for the same Uri.
            closeSilently(parcelFileDescriptor);
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                throw new IllegalArgumentException("Invalid image.");
            }
            int orientation = getOrientation(context, uri);
            // A quarter turn swaps the axes: a 4000x3000 image with orientation 90 is reported as
            // width 3000, height 4000. A rotation of 0 or 180 keeps them as decoded.
            if (orientation == 90 || orientation == 270) {
                // Double-brace initialization: an anonymous HashMap subclass whose instance
                // initializer fills it. The ints are boxed to Integer.
                return new HashMap<String, Object>() {{
                    put("width", options.outHeight);
                    put("height", options.outWidth);
                }};
            } else {
                return new HashMap<String, Object>() {{
                    put("width", options.outWidth);
                    put("height", options.outHeight);
                }};
            }
        } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            ParcelFileDescriptor parcelFileDescriptor = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r");
                // Unlike the image branch, this exception carries no message.
                if (parcelFileDescriptor == null) throw new FileNotFoundException();
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                retriever.setDataSource(fileDescriptor);
                // extractMetadata returns text; if a key is absent, parseInt or parseLong throws
                // NumberFormatException. The finally block still releases the retriever and the
                // descriptor.
                final int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                final int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                final int degree = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                final long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                if (degree == 90 || degree == 270) {
                    return new HashMap<String, Object>() {{
                        put("width", height);
                        put("height", width);
                        // Milliseconds become whole seconds by integer division: 65432 ms gives
                        // 65, stored as a Long.
                        put("duration", duration / 1000);
                    }};
                } else {
                    return new HashMap<String, Object>() {{
                        put("width", width);
                        put("height", height);
                        put("duration", duration / 1000);
                    }};
                }
            } finally {
                // A RuntimeException from release is swallowed so it can't replace the returned
                // map or the exception already in flight; the descriptor is closed after the
                // retriever.
                try {
                    retriever.release();
                } catch (RuntimeException ignored) {
                }
                closeSilently(parcelFileDescriptor);
            }
        } else {
            throw new AssertionError("Not support MediaType: " + mediaType);
        }
    }

    /**
     * Same results as the Uri variant, but reads the file path directly, so there is no descriptor
     * to open or close.
     */
    public static Map<String, Object> getProperties(int mediaType, String path) throws IOException {
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;

            BitmapFactory.decodeFile(path, options);
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                throw new IllegalArgumentException("Invalid image.");
            }

            int orientation = getOrientation(path);
            if (orientation == 90 || orientation == 270) {
                return new HashMap<String, Object>() {{
                    put("width", options.outHeight);
                    put("height", options.outWidth);
                }};
            } else {
                return new HashMap<String, Object>() {{
                    put("width", options.outWidth);
                    put("height", options.outHeight);
                }};
            }
        } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                final int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                final int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                final int degree = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                final long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                if (degree == 90 || degree == 270) {
                    return new HashMap<String, Object>() {{
                        put("width", height);
                        put("height", width);
                        put("duration", duration / 1000);
                    }};
                } else {
                    return new HashMap<String, Object>() {{
                        put("width", width);
                        put("height", height);
                        put("duration", duration / 1000);
                    }};
                }
            } finally {
                try {
                    retriever.release();
                } catch (RuntimeException ignored) {
                }
            }
        } else {
            throw new AssertionError("Not support MediaType: " + mediaType);
        }
    }

    /**
     * Byte-array variant: only images are handled; a video type raises AssertionError.
     */
    public static Map<String, Object> getProperties(int mediaType, byte[] bytes) throws IOException {
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;

            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                throw new IllegalArgumentException("Invalid image.");
            }
            int orientation = getOrientation(bytes);
            if (orientation == 90 || orientation == 270) {
                return new HashMap<String, Object>() {{
                    put("width", options.outHeight);
                    put("height", options.outWidth);
                }};
            } else {
                return new HashMap<String, Object>() {{
                    put("width", options.outWidth);
                    put("height", options.outHeight);
                }};
            }
        } else {
            throw new AssertionError("Not support MediaType: " + mediaType);
        }
    }

    /**
     * Copies everything readable from the descriptor into toPath; FileOutputStream truncates any
     * existing file at that path.
     */
    public static void copyTo(FileDescriptor fileDescriptor, String toPath) throws IOException {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(fileDescriptor);
            outputStream = new FileOutputStream(toPath);
            _copyTo(inputStream, outputStream);
        } finally {
            closeSilently(inputStream, outputStream);
        }
    }

    /**
     * Writes the whole array into the content Uri, through the stream the resolver opens for it.
     */
    public static void copyTo(byte[] bytes, ContentResolver contentResolver, Uri saveUri) throws IOException {
        ByteArrayInputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new ByteArrayInputStream(bytes);
            outputStream = contentResolver.openOutputStream(saveUri);
            _copyTo(inputStream, outputStream);
        } finally {
            closeSilently(inputStream, outputStream);
        }
    }

    /**
     * Streams the file at fromPath into the content Uri without loading it all into memory.
     */
    public static void copyTo(String fromPath, ContentResolver contentResolver, Uri saveUri) throws IOException {
        FileInputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(fromPath);
            outputStream = contentResolver.openOutputStream(saveUri);
            _copyTo(inputStream, outputStream);
        } finally {
            closeSilently(inputStream, outputStream);
        }
    }

    /**
     * Plain file-to-file copy; toPath is created or truncated.
     */
    public static void copyTo(String fromPath, String toPath) throws IOException {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(fromPath);
            outputStream = new FileOutputStream(toPath);
            _copyTo(inputStream, outputStream);
        } finally {
            closeSilently(inputStream, outputStream);
        }
    }
}
