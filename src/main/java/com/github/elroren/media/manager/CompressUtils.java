/*
 * Turns images into size-limited, upright bitmaps saved through Utils.writeToFile, and starts
 * video transcodes. Each image overload first reads only the bounds, then gets the rotation from
 * Utils.getOrientation. It decodes with a coarse integer divisor from computeSampleSize, then
 * rotates and shrinks the bitmap by the exact factor from computeScaleFactor. Both helpers swap
 * width and height for 90 and 270 degree rotations, so the limits apply to the upright image. The
 * video overloads build a resizing strategy and start a Transcoder job, returning its Future while
 * progress and outcome go to the listener.
 */
package com.github.elroren.media.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.github.elroren.media.manager.transcoder.AspectRatioResizer;
import com.github.elroren.media.manager.transcoder.FractionResizer;
import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.sink.DefaultDataSink;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;
import com.otaliastudios.transcoder.resize.PassThroughResizer;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Future;

public class CompressUtils {
    public static String compressImage(Context context, Uri imageUri, int quality, Integer maxWidth, Integer maxHeight) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            // The descriptor is closed in the finally block on every path, including the
            // exceptions thrown below.
            parcelFileDescriptor = Utils.createFileDescriptor(context, imageUri);
            // A null descriptor is reported as a missing file named by the Uri.
            if (parcelFileDescriptor == null) {
                throw new FileNotFoundException(imageUri.toString());
            }
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass decodes only the header, so outWidth and outHeight are known without
            // allocating pixels; -1 in either means the data could not be read as an image.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                throw new IllegalArgumentException("Invalid image.");
            }
            int orientation = Utils.getOrientation(context, imageUri);
            options.inJustDecodeBounds = false;
            // Coarse reduction during decoding saves memory; the exact fit to the limits is
            // applied afterwards by scaling.
            options.inSampleSize = computeSampleSize(options, orientation, maxWidth, maxHeight);
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float scaleFactor;
            // With a 90 or 270 degree rotation, the decoded width becomes the upright height, so
            // the dimensions are swapped before fitting them to maxWidth and maxHeight.
            if (orientation == 90 || orientation == 270) {
                scaleFactor = computeScaleFactor(height, width, maxWidth, maxHeight);
            } else {
                scaleFactor = computeScaleFactor(width, height, maxWidth, maxHeight);
            }
            // A new bitmap is made only when rotating or shrinking; a factor of 1 or more leaves
            // the size alone, so images are never enlarged. Example: decoded 2000x1500 with limits
            // 1000x1000 gives min(0.5, 0.667) = 0.5, for a 1000x750 result.
            if (orientation != 0 || scaleFactor < 1) {
                Matrix matrix = new Matrix();
                if (orientation != 0) matrix.setRotate(orientation);
                // The scale is uniform, so applying it after the rotation shrinks both sides of
                // the rotated image equally.
                if (scaleFactor < 1) matrix.postScale(scaleFactor, scaleFactor);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            }
            return Utils.writeToFile(context, bitmap, quality);
        } finally {
            Utils.closeSilently(parcelFileDescriptor);
        }
    }

    /**
     * Same steps as the Uri overload, but it reads the file at imagePath directly, so there is no
     * descriptor to close.
     */
    public static String compressImage(Context context, String imagePath, int quality, Integer maxWidth, Integer maxHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(imagePath, options);
        if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
            throw new IllegalArgumentException("Invalid image.");
        }
        int orientation = Utils.getOrientation(imagePath);
        options.inJustDecodeBounds = false;
        options.inSampleSize = computeSampleSize(options, orientation, maxWidth, maxHeight);
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleFactor;
        if (orientation == 90 || orientation == 270) {
            scaleFactor = computeScaleFactor(height, width, maxWidth, maxHeight);
        } else {
            scaleFactor = computeScaleFactor(width, height, maxWidth, maxHeight);
        }
        if (orientation != 0 || scaleFactor < 1) {
            Matrix matrix = new Matrix();
            if (orientation != 0) matrix.setRotate(orientation);
            if (scaleFactor < 1) matrix.postScale(scaleFactor, scaleFactor);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        return Utils.writeToFile(context, bitmap, quality);
    }

    /**
     * Same steps again for encoded bytes held in memory; the orientation is read from the same
     * array.
     */
    public static String compressImage(Context context, byte[] imageData, int quality, Integer maxWidth, Integer maxHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
            throw new IllegalArgumentException("Invalid image.");
        }
        int orientation = Utils.getOrientation(imageData);
        options.inJustDecodeBounds = false;
        options.inSampleSize = computeSampleSize(options, orientation, maxWidth, maxHeight);
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleFactor;
        if (orientation == 90 || orientation == 270) {
            scaleFactor = computeScaleFactor(height, width, maxWidth, maxHeight);
        } else {
            scaleFactor = computeScaleFactor(width, height, maxWidth, maxHeight);
        }
        if (orientation != 0 || scaleFactor < 1) {
            Matrix matrix = new Matrix();
            if (orientation != 0) matrix.setRotate(orientation);
            if (scaleFactor < 1) matrix.postScale(scaleFactor, scaleFactor);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        return Utils.writeToFile(context, bitmap, quality);
    }

    /**
     * Returns the decode divisor as the floor of each upright dimension over its limit, taking the
     * smaller ratio when both limits are set. Flooring keeps the decoded size at or above the
     * limit and leaves the exact fit to computeScaleFactor. Example: upright 4000x3000 with limits
     * 1000x1000 gives min(4, 3) = 3. A source smaller than its limit yields 0, which BitmapFactory
     * treats like 1.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int orientation, Integer maxWidth, Integer maxHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        if (orientation == 90 || orientation == 270) {
            int temp = width;
            //noinspection SuspiciousNameCombination
            width = height;
            height = temp;
        }
        int inSampleSize = 1;
        //Determine the largest size relative to the bounding box we want to fit within.
        if (maxHeight == null && maxWidth == null) {
            return inSampleSize;
        }
        if (maxWidth == null) {
            return (int) Math.floor((float) height / maxHeight);
        }
        if (maxHeight == null) {
            return (int) Math.floor((float) width / maxWidth);
        }
        int widthRatio = (int) Math.floor((float) width / maxWidth);
        int heightRatio = (int) Math.floor((float) height / maxHeight);
        return Math.min(heightRatio, widthRatio);

    }

    /**
     * Returns the uniform scale that fits the given size inside the limits, ignoring a missing
     * limit; with both limits set, the smaller ratio wins so both sides fit. Values above 1 can
     * come out, but callers apply only values below 1.
     */
    private static float computeScaleFactor(int width, int height, Integer maxWidth, Integer maxHeight) {
        float scaleFactor = 1;
        if (maxHeight == null && maxWidth == null) {
            return scaleFactor;
        }
        if (maxWidth == null) {
            return (float) maxHeight / height;
        } else if (maxHeight == null) {
            return (float) maxWidth / width;
        }
        float widthRatio = (float) maxWidth / width;
        float heightRatio = (float) maxHeight / height;
        return Math.min(heightRatio, widthRatio);
    }

    public static Future<Void> compressVideo(
            Context context,
            Uri videoUri,
            String outputPath,
            int frameRate,
            float keyFrameInterval,
            float fraction,
            float aspectRatio,
            float speed,
            int videoRotation,
            TranscoderListener listener) {
        // An aspectRatio of 0 or less leaves the shape unchanged; otherwise AspectRatioResizer
        // runs first and FractionResizer second, because resizers apply in the order they are
        // added.
        DefaultVideoStrategy strategy = new DefaultVideoStrategy.Builder()
                .addResizer(aspectRatio > 0 ? new AspectRatioResizer(aspectRatio) : new PassThroughResizer())
                .addResizer(new FractionResizer(fraction))
                .frameRate(frameRate)
                .keyFrameInterval(keyFrameInterval)
                .build();
        // transcode() starts the job in the background and returns at once; progress, completion,
        // cancellation and failure are reported to the listener, and the returned Future can
        // cancel the job.
        return Transcoder.into(new DefaultDataSink(outputPath))
                .setListener(listener)
                .addDataSource(context, videoUri)
                .setVideoTrackStrategy(strategy)
                .setVideoRotation(videoRotation)
                .setSpeed(speed)
                .transcode();
    }

    /**
     * Same setup as the Uri overload, but it reads from a file path and needs no Context.
     */
    public static Future<Void> compressVideo(
            String videoPath,
            String outputPath,
            int frameRate,
            float keyFrameInterval,
            float fraction,
            float aspectRatio,
            float speed,
            int videoRotation,
            TranscoderListener listener) {
        DefaultVideoStrategy strategy = new DefaultVideoStrategy.Builder()
                .addResizer(aspectRatio > 0 ? new AspectRatioResizer(aspectRatio) : new PassThroughResizer())
                .addResizer(new FractionResizer(fraction))
                .frameRate(frameRate)
                .keyFrameInterval(keyFrameInterval)
                .build();
        return Transcoder.into(new DefaultDataSink(outputPath))
                .setListener(listener)
                .addDataSource(videoPath)
                .setVideoTrackStrategy(strategy)
                .setVideoRotation(videoRotation)
                .setSpeed(speed)
                .transcode();
    }
}
