/*
 * Drives the plugin's video calls the way Dart would and checks their replies. It covers
 * thumbnails by album id and by path, the refusal of in-memory video thumbnails, width, height and
 * duration, and compression with its progress events and cancellation. Before each test, 64 zero
 * bytes are written to clip.mp4 and inserted into MediaStore as a video. MediaDevice then declares
 * the same decoded video for both the file path and the row's content URI, so the decoders report
 * the same metadata however the code opens it. The 90-degree rotation is why the reported sizes
 * come back with width and height swapped.
 */
package com.github.elroren.media.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.github.elroren.testing.Events;
import com.github.elroren.testing.Reply;

import device.MediaDevice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** Thumbnails, properties and compression of videos, as the device's decoders read them. */
public class VideoJobsTest extends MediaTestBase {
    /**
     * The video file and its MediaStore row id, created again before each test.
     */
    File video;
    long id;

    /** A 1920x1080 video recorded at 90 degrees, 12999 ms long, in MediaStore. */
    @Before
    public void video() throws Exception {
        video = new File(dir, "clip.mp4");
        Files.write(video.toPath(), new byte[64]);
        // The returned row id is what the album calls send as "id".
        id = insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4", 1, 12999);
        // Declared twice because the decoder shadows look videos up by data source: once for the
        // path that the file calls use, once for the row's content URI that the album calls open.
        MediaDevice.video(DataSource.toDataSource(video.getAbsolutePath()), 1920, 1080, 90, 12999);
        MediaDevice.video(DataSource.toDataSource(context, MediaStore.Files.getContentUri("external", id)), 1920, 1080, 90, 12999);
    }

    /** The frame, scaled to cover 320x240 as shown upright: 320x569. */
    static void assertFrame(Object reply) {
        Map<?, ?> file = (Map<?, ?>) reply;
        assertEquals(true, file.get("isDirty"));
        Bitmap bitmap = BitmapFactory.decodeFile((String) file.get("path"));
        // Upright, the frame is 1080x1920. Covering 320x240 takes the larger scale, 320/1080 ≈
        // 0.296 over 240/1920 = 0.125, so the height becomes 1920 × 0.296 ≈ 569.
        assertEquals(320, bitmap.getWidth());
        assertEquals(569, bitmap.getHeight());
    }

    @Test
    public void albumVideoThumbnail() {
        assertFrame(call("getAlbumMediaThumbnail", args("mediaType", 1, "id", id, "quality", 0.8,
                "targetWidth", 320, "targetHeight", 240, "timeUs", 0)).value());
    }

    @Test
    public void fileVideoThumbnail() {
        assertFrame(call("getFileMediaThumbnail", args("mediaType", 1, "path", video.getAbsolutePath(), "quality", 0.8,
                "targetWidth", 320, "targetHeight", 240, "timeUs", 0)).value());
    }

    @Test
    public void memoryVideoThumbnailIsRefused() {
        assertEquals("AssertionError", call("getMemoryMediaThumbnail", args("mediaType", 1, "bytes", new byte[64], "quality", 0.8,
                "targetWidth", 320, "targetHeight", 240, "timeUs", 0)).code);
    }

    @Test
    public void albumVideoProperties() throws Exception {
        // The sizes come back swapped (1080 by 1920) because of the 90-degree rotation. The 12999
        // ms duration comes back as 12L, so the reply gives whole seconds, truncated.
        assertEquals(Map.of("width", 1080, "height", 1920, "duration", 12L), call("getAlbumMediaProperties", args("mediaType", 1, "id", id)).value());
        assertFalse(heldOpen(video));
    }

    @Test
    public void fileVideoProperties() {
        assertEquals(Map.of("width", 1080, "height", 1920, "duration", 12L),
                call("getFileMediaProperties", args("mediaType", 1, "path", video.getAbsolutePath())).value());
    }

    /**
     * Both compression helpers build their arguments here. A fraction of 1.0 keeps the original
     * size, so no re-encode is needed; 0.5 forces one.
     */
    Map<String, Object> compress(String uuid, double fraction) {
        return args("uuid", uuid, "id", id, "path", video.getAbsolutePath(), "frameRate", 30, "keyFrameInterval", 1,
                "fraction", fraction, "aspectRatio", 0.0, "speedFactor", 1.0, "rotation", 0);
    }

    /** No re-encode needed: the reply is the output file's path. */
    String assertCompleted(String method) {
        Events progress = new Events();
        // Listens on the compression event channel before the call, so any progress event sent
        // during it is collected; each must carry the job's uuid.
        dart.listen("elroren.github.com/media_manager_video_compress_event", null, progress, null);
        String out = (String) call(method, compress("u1", 1.0)).value();
        // The path is the assertion message, so a failure shows which path came back.
        assertTrue(out, out.startsWith(Utils.getCacheDir(context).getAbsolutePath()) && out.endsWith(".mp4"));
        for (Object event : progress.received) assertEquals("u1", ((Map<?, ?>) event).get("uuid"));
        return out;
    }

    /** A re-encode needs the device's encoder surface, which Robolectric lacks: it fails, leaving no file. */
    Reply assertFailed(String method) {
        File cache = Utils.getCacheDir(context);
        // Comparing entry counts rather than names catches any leftover output, whatever name it
        // would have had.
        int before = cache.list().length;
        Reply failed = call(method, compress("u2", 0.5));
        assertEquals(before, cache.list().length);
        return failed;
    }

    @Test
    public void compressFileVideo() {
        // Runs the completing call first, so the cache already holds its output when the failing
        // call counts the entries.
        assertCompleted("compressFileVideo");
        // The same failure gives a different error code per entry point: NullPointerException for
        // the file call, TranscodeError for the album call.
        assertEquals("NullPointerException", assertFailed("compressFileVideo").code);
    }

    @Test
    public void compressAlbumVideo() {
        assertCompleted("compressAlbumVideo");
        assertEquals("TranscodeError", assertFailed("compressAlbumVideo").code);
    }

    @Test
    public void cancelCompression() {
        // Cancelling a uuid that no job has is not an error: the reply is a null success.
        assertEquals(null, call("onCompressVideoCancel", "unknown").value());
        // Sent without waiting for a reply, so the cancel below goes out before this compression
        // has answered.
        dart.invokeMethod(CHANNEL, "compressFileVideo", compress("u3", 0.5), new Reply());
        assertEquals(null, call("onCompressVideoCancel", "u3").value());
    }
}
