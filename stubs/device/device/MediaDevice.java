// Stand-in for the device's media decoders: Robolectric's media shadows, told what the device would
// read from a video file. A descriptor that the code opened itself is mapped to its file, so a video
// declared for a path is found however the code opens it.
package device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.webkit.MimeTypeMap;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMimeTypeMap;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class MediaDevice {

    /** The descriptor mapping, and the MIME table as the device has it. */
    public static void install() {
        DataSource.setFileDescriptorTransform((fd, offset) -> path(fd));
        ShadowMimeTypeMap mimeTypes = Shadow.extract(MimeTypeMap.getSingleton());
        mimeTypes.addExtensionMimeTypeMapping("jpg", "image/jpeg");
        mimeTypes.addExtensionMimeTypeMapping("png", "image/png");
        mimeTypes.addExtensionMimeTypeMapping("gif", "image/gif");
        mimeTypes.addExtensionMimeTypeMapping("mp4", "video/mp4");
    }

    /** The file behind the descriptor, through its /proc/self/fd link. */
    private static String path(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Declares an H.264 video as the device reads it from the source: its metadata, a frame at
     * time 0 and a video track of one key frame per second at 30 frames a second.
     */
    public static void video(DataSource source, int width, int height, int rotation, long durationMs) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addFrame(source, 0, frame);

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_ROTATION, rotation);
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67}));
        ShadowMediaExtractor.addTrack(source, format, new byte[4096]);
    }
}
