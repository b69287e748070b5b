/*
 * Supplies image and video thumbnails as MediaFile results, either by looking up an existing mini
 * thumbnail row in MediaStore or by decoding the source and writing a new compressed file through
 * Utils.writeToFile. queryThumbnail picks an ImageThumbnailQuery or VideoThumbnailQuery by media
 * type, and getPath accepts that query's first row only when it is at least as large as the
 * requested size. The createThumbnail overloads dispatch by source kind (file path, byte array,
 * MediaStore id) and media type. Image sources go through a two-pass decode in compressImageTo:
 * bounds first, then pixels at a sample size from computeSampleSize, rotated upright. Video
 * sources grab one frame with MediaMetadataRetriever and hand that bitmap to the Bitmap overload
 * of compressImageTo.
 */
package com.github.elroren.media.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.annotation.IntRange;

import com.github.elroren.media.manager.models.MediaFile;
import com.github.elroren.media.manager.models.MediaType;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ThumbnailUtils {
    /**
     * Sentinel meaning "no limit" in computeSampleSize; every caller here passes it as
     * minSideLength and passes w * h as the pixel budget.
     */
    private static final int UNCONSTRAINED = -1;

    /**
     * Returns null when the query yields no row, when the stored thumbnail is smaller than w by h,
     * or when access is refused. A found thumbnail is wrapped with false, while created ones below
     * use true.
     */
    public static MediaFile queryThumbnail(
            final Context context, final @MediaType int mediaType, final long mediaId, final int w, final int h
    ) {
        Query query;
        final ContentResolver contentResolver = context.getContentResolver();
        // Only image and video types map to a query; any other value throws AssertionError instead
        // of returning null.
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                query = new ImageThumbnailQuery(contentResolver);
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                query = new VideoThumbnailQuery(contentResolver);
                break;
            default:
                throw new AssertionError("Not support MediaType: " + mediaType);
        }
        String path;
        try {
            path = getPath(query.query(mediaId), w, h);
        } catch (SecurityException ignored) {
            // The query itself may be refused too; that is reported as no thumbnail.
            return null;
        }
        return path != null ? new MediaFile(path, false) : null;
    }

    /**
     * Dispatches a file-path source. For images, position is ignored; for videos, it selects the
     * frame time in microseconds.
     */
    public static MediaFile createThumbnail(final Context context, final @MediaType int mediaType, final String filePath,
                                            final @IntRange(from = 0, to = 100) int quality, final int w, final int h, final long position) throws IOException {
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                return createImageThumbnail(context, filePath, quality, w, h);
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                return createVideoThumbnail(context, filePath, quality, w, h, position);
            default:
                throw new AssertionError("Not support MediaType: " + mediaType);
        }
    }

    /**
     * The byte-array source supports images only; a video type reaches the default branch and
     * throws AssertionError, and position is unused.
     */
    public static MediaFile createThumbnail(final Context context, final @MediaType int mediaType, final byte[] fileData,
                                            final @IntRange(from = 0, to = 100) int quality, final int w, final int h, final long position) throws IOException {
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                return createImageThumbnail(context, fileData, quality, w, h);
            default:
                throw new AssertionError("Not support MediaType: " + mediaType);
        }
    }

    public static MediaFile createThumbnail(final Context context, final @MediaType int mediaType, final long mediaId,
                                            final @IntRange(from = 0, to = 100) int quality, final int w, final int h, final long position) throws IOException {
        // Both branches read the media through this content URI on the "external" volume, so the
        // id must be a row of that volume's Files table.
        Uri uri = MediaStore.Files.getContentUri("external", mediaId);
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                return createImageThumbnail(context, uri, quality, w, h);
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                return createVideoThumbnail(context, uri, quality, w, h, position);
            default:
                throw new AssertionError("Not support MediaType: " + mediaType);
        }
    }

    private static MediaFile createImageThumbnail(
            final Context context, final String filePath, final @IntRange(from = 0, to = 100) int quality, final int w, final int h
    ) throws IOException {
        return new MediaFile(compressImageTo(context, filePath, quality, w, h), true);
    }

    private static MediaFile createImageThumbnail(
            final Context context, final byte[] fileData, final @IntRange(from = 0, to = 100) int quality, final int w, final int h
    ) throws IOException {
        return new MediaFile(compressImageTo(context, fileData, quality, w, h), true);
    }

    private static MediaFile createImageThumbnail(
            final Context context, final Uri fileUri, final @IntRange(from = 0, to = 100) int quality, final int w, final int h
    ) throws IOException {
        return new MediaFile(compressImageTo(context, fileUri, quality, w, h), true);
    }

    /**
     * Opens the file, reads the frame size and rotation, fetches one frame near position and
     * compresses it. The input stream is closed in the outer finally whether or not a frame is
     * found.
     */
    private static MediaFile createVideoThumbnail(
            final Context context, final String filePath, final @IntRange(from = 0, to = 100) int quality, final int w, final int h,
            final long position
    ) throws IOException {
        Bitmap bitmap = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            FileDescriptor fd = inputStream.getFD();
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(fd);
                // A missing or non-numeric metadata value makes parseInt throw
                // NumberFormatException. The catch below swallows it, so the method ends in "Video
                // frame cannot be retrieved".
                int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                int rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                // Width and height are swapped for 90 and 270 degrees so the scale is computed
                // against the frame as displayed, not as stored.
                if (rotation == 90 || rotation == 270) {
                    int tmp = width;
                    //noinspection SuspiciousNameCombination
                    width = height;
                    height = tmp;
                }
                // The larger ratio makes the frame cover the whole w by h box. A 1920x1080 video
                // rotated 90 becomes 1080x1920; for a 320x320 target, scale = max(0.296, 0.167) =
                // 0.296, giving 320x569.
                final float scale = Math.max(w / (float) width, h / (float) height);
                width = Math.round(width * scale);
                height = Math.round(height * scale);

                // getScaledFrameAtTime exists from API 27. Earlier versions fetch the frame at
                // full size and leave all shrinking to compressImageTo.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                    bitmap = retriever.getScaledFrameAtTime(position, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height);
                else
                    bitmap = retriever.getFrameAtTime(position);
            } catch (RuntimeException ignored) {
                // Bitmap stays null and is reported below.
            } finally {
                // release sits in its own try so a cleanup failure cannot replace a frame that was
                // already fetched.
                try {
                    retriever.release();
                } catch (RuntimeException ignored) {
                    // Ignore failures while cleaning up.
                }
            }

            // AssertionError is an Error, so callers that catch only IOException will not handle
            // this case.
            if (bitmap == null) throw new AssertionError("Video frame cannot be retrieved");

            // The requested w and h are passed, not the scaled size; the Bitmap overload shrinks
            // again only if the frame is still larger than needed.
            String mediaPath = compressImageTo(context, bitmap, quality, w, h);
            return new MediaFile(mediaPath, true);
        } finally {
            Utils.closeSilently(inputStream);
        }
    }

    /**
     * Works like the file-path variant but reads through the content resolver. A null descriptor
     * from openFileDescriptor is turned into FileNotFoundException.
     */
    private static MediaFile createVideoThumbnail(
            final Context context, final Uri fileUri, final @IntRange(from = 0, to = 100) int quality, final int w, final int h,
            final long position
    ) throws IOException {
        Bitmap bitmap = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(fileUri, "r");
            if (parcelFileDescriptor == null) throw new FileNotFoundException();
            FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(fd);
                int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                int rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                if (rotation == 90 || rotation == 270) {
                    int tmp = width;
                    //noinspection SuspiciousNameCombination
                    width = height;
                    height = tmp;
                }
                final float scale = Math.max(w / (float) width, h / (float) height);
                width = Math.round(width * scale);
                height = Math.round(height * scale);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                    bitmap = retriever.getScaledFrameAtTime(position, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height);
                else
                    bitmap = retriever.getFrameAtTime(position);
            } catch (RuntimeException ignored) {
                // Bitmap stays null and is reported below.
            } finally {
                try {
                    retriever.release();
                } catch (RuntimeException ignored) {
                    // Ignore failures while cleaning up.
                }
            }

            if (bitmap == null) throw new AssertionError("Video frame cannot be retrieved");

            String mediaPath = compressImageTo(context, bitmap, quality, w, h);
            return new MediaFile(mediaPath, true);
        } finally {
            // The descriptor is closed only after the retriever is released and the frame is
            // compressed, since the retriever reads through it.
            Utils.closeSilently(parcelFileDescriptor);
        }
    }

    /**
     * Reads only the first row and closes the cursor on every path, including a null cursor or a
     * refused read.
     */
    private static String getPath(final Cursor cursor, final int w, final int h) {
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Column indexes follow the PATH_PROJECTION order of both query classes: path,
                // width, height.
                int width = cursor.getInt(1);
                int height = cursor.getInt(2);
                // The path is returned only if the stored thumbnail meets both dimensions; a 96x96
                // row fails a 320x240 request and yields null.
                if (width >= w && height >= h)
                    return cursor.getString(0);
            }
            return null;
        } catch (SecurityException ignored) {
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Decodes the image behind the URI at a reduced sample size, rotates it upright and writes it
     * with the given quality. The descriptor is closed in finally.
     */
    private static String compressImageTo(
            final Context context, final Uri uri, final @IntRange(from = 0, to = 100) int quality, final int w, final int h
    ) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = Utils.createFileDescriptor(context, uri);
            if (parcelFileDescriptor == null)
                throw new FileNotFoundException(uri.toString());

            FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            BitmapFactory.decodeFileDescriptor(fd, null, options);

            // The decoder leaves outWidth or outHeight at -1 when it cannot read an image header,
            // and that case is rejected as invalid.
            if (options.mCancel || options.outWidth == -1
                    || options.outHeight == -1) {
                throw new IllegalArgumentException("Invalid image.");
            }

            final int orientation = Utils.getOrientation(context, uri);

            options.inJustDecodeBounds = false;
            // For a 4000x3000 image and a 400x300 target, sqrt(12,000,000 / 120,000) = 10 is
            // requested. BitmapFactory uses powers of two, so it decodes at 1/8, giving 500x375.
            options.inSampleSize = computeSampleSize(options, orientation, UNCONSTRAINED, w * h);
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);

            // The rotation is about the centre, and createBitmap with the matrix returns a bitmap
            // whose sides swap for 90 and 270 degrees.
            if (orientation != 0) {
                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();
                final Matrix m = new Matrix();

                m.setRotate(orientation, (float) width / 2, (float) height / 2);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, false);
            }

            // The result is the path of the file written by Utils.writeToFile.
            return Utils.writeToFile(context, bitmap, quality);
        } finally {
            Utils.closeSilently(parcelFileDescriptor);
        }
    }

    /**
     * Same bounds pass, sample size, rotation and write as the URI variant, but decoding straight
     * from the file path and reading orientation from it.
     */
    private static String compressImageTo(
            final Context context, final String filePath, final @IntRange(from = 0, to = 100) int quality, final int w, final int h
    ) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(filePath, options);

        if (options.mCancel || options.outWidth == -1
                || options.outHeight == -1) {
            throw new IllegalArgumentException("Invalid image.");
        }

        final int orientation = Utils.getOrientation(filePath);

        options.inJustDecodeBounds = false;
        options.inSampleSize = computeSampleSize(options, orientation, UNCONSTRAINED, w * h);
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

        if (orientation != 0) {
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            final Matrix m = new Matrix();

            m.setRotate(orientation, (float) width / 2, (float) height / 2);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, false);
        }

        return Utils.writeToFile(context, bitmap, quality);
    }

    /**
     * Same steps as the other image overloads, decoding from the array twice. A null array fails
     * at fileData.length with NullPointerException.
     */
    private static String compressImageTo(
            final Context context, final byte[] fileData, final @IntRange(from = 0, to = 100) int quality, final int w, final int h
    ) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeByteArray(fileData, 0, fileData.length, options);

        if (options.mCancel || options.outWidth == -1
                || options.outHeight == -1) {
            throw new IllegalArgumentException("Invalid image.");
        }

        // Orientation is read from the same bytes, so the rotation matches the decoded data.
        final int orientation = Utils.getOrientation(fileData);

        options.inJustDecodeBounds = false;
        options.inSampleSize = computeSampleSize(options, orientation, UNCONSTRAINED, w * h);
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;


        Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length, options);

        if (orientation != 0) {
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            final Matrix m = new Matrix();

            m.setRotate(orientation, (float) width / 2, (float) height / 2);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, false);
        }

        return Utils.writeToFile(context, bitmap, quality);
    }

    /**
     * The bitmap is only shrunk, never enlarged, and its aspect ratio is kept. A 1280x720 frame
     * with w = h = 320 gives scale = max(0.25, 0.444) = 0.444 and a 569x320 result.
     */
    private static String compressImageTo(
            final Context context, final Bitmap bitmap, final @IntRange(from = 0, to = 100) int quality, final int w, final int h
    ) throws IOException {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final float scale = Math.max(w / (float) width, h / (float) height);
        Bitmap result = bitmap;
        // A scale of 1 or more means the bitmap already fits the box, so the original is written
        // unchanged.
        if (scale < 1) {
            result = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
        }

        return Utils.writeToFile(context, result, quality);
    }

    /**
     * Swaps the decoded bounds for 90 and 270 degrees, then derives a sample size from the pixel
     * budget or the minimum side. With the arguments used here, the result is always initialSize.
     */
    private static int computeSampleSize(
            final BitmapFactory.Options options, final int angle, int minSideLength, final int maxNumOfPixels
    ) {
        double w = options.outWidth;
        double h = options.outHeight;
        if (angle == 90 || angle == 270) {
            double tmp = w;
            w = h;
            h = tmp;
        }

        // initialSize is the linear factor that brings the pixel count down to the budget;
        // 1,000,000 pixels against a 250,000 budget gives sqrt(4) = 2.
        int initialSize = maxNumOfPixels == UNCONSTRAINED ? 1 :
                (int) Math.round(Math.sqrt(w * h / maxNumOfPixels));

        // Without a side-length constraint, default the lower bound to 128.
        int lowerBound = minSideLength == UNCONSTRAINED ? 128 :
                (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        // With minSideLength unconstrained, lowerBound is 128, so this returns early only when
        // initialSize exceeds 128.
        if (lowerBound < initialSize) {
            // return the larger one when the lower one is too small.
            return initialSize;
        }

        // The first branch needs both limits absent. Callers pass w * h as the budget, so they
        // normally reach the second branch and get initialSize.
        if (maxNumOfPixels == UNCONSTRAINED && minSideLength == UNCONSTRAINED) {
            return 1;
        } else if (minSideLength == UNCONSTRAINED) {
            return initialSize;
        } else {
            return lowerBound;
        }
    }

    /**
     * query returns a cursor that the caller owns and must close, as getPath does.
     */
    private interface Query {
        Cursor query(long id);
    }

    /**
     * Finds the mini-kind thumbnail row for an image id in external storage.
     */
    static class ImageThumbnailQuery implements Query {

        /**
         * Restricts rows to the mini kind for the given image id, which is bound through the ?
         * placeholder.
         */
        private static final String PATH_SELECTION = MediaStore.Images.Thumbnails.KIND + " = " + MediaStore.Images.Thumbnails.MINI_KIND + " AND " + MediaStore.Images.Thumbnails.IMAGE_ID + " = ?";
        /**
         * The column order is what getPath relies on when it reads indexes 0, 1 and 2.
         */
        private static final String[] PATH_PROJECTION = {MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.WIDTH, MediaStore.Images.Thumbnails.HEIGHT};

        private final ContentResolver contentResolver;

        ImageThumbnailQuery(final ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public Cursor query(final long id) {
            return contentResolver.query(
                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    PATH_PROJECTION, PATH_SELECTION,
                    new String[]{String.valueOf(id)},
                    null);
        }

    }

    /**
     * Finds the mini-kind thumbnail row for a video id, mirroring ImageThumbnailQuery with the
     * video thumbnail table.
     */
    static class VideoThumbnailQuery implements Query {

        /**
         * Restricts rows to the mini kind for the given video id, which is bound through the ?
         * placeholder.
         */
        private static final String PATH_SELECTION = MediaStore.Video.Thumbnails.KIND + " = " + MediaStore.Video.Thumbnails.MINI_KIND + " AND " + MediaStore.Video.Thumbnails.VIDEO_ID + " = ?";
        /**
         * Keeps the same path, width, height order as the image projection so getPath can serve
         * both queries.
         */
        private static final String[] PATH_PROJECTION = {MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.WIDTH, MediaStore.Video.Thumbnails.HEIGHT};

        private final ContentResolver contentResolver;

        VideoThumbnailQuery(final ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public Cursor query(final long id) {
            return contentResolver.query(
                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    PATH_PROJECTION, PATH_SELECTION,
                    new String[]{String.valueOf(id)},
                    null);
        }

    }

}
