/*
 * Tests MediaManagerPlugin's channel end to end. It checks that the plugin answers while attached,
 * also under the old registrar, and stops after detaching. It covers how getMedias groups
 * MediaStore rows into albums by folder and orders them, and how MediaStore errors reach Dart. It
 * checks that gallery saves copy the bytes into DCIM and show up as albums, and that the change
 * event channel sends only while listened to. It also covers how a stored thumbnail is matched by
 * size and type.
 */
package com.github.elroren.media.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.github.elroren.media.manager.models.MediaFile;
import com.github.elroren.testing.Events;
import com.github.elroren.testing.Reply;

import device.MediaDevice;
import device.MediaStoreProvider;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Attaching, albums, gallery saves and their change events, and stored thumbnails. */
public class MediaManagerTest extends MediaTestBase {

    @Test
    public void attachAnswersAndDetachStops() {
        // With no MediaStore rows the reply is an empty list.
        assertEquals(new ArrayList<>(), call("getMedias", args("mediaType", 0, "allowGif", true)).value());
        plugin.onDetachedFromEngine(binding);
        // Detaching removes the handler, so the call comes back not implemented.
        assertTrue(call("getMedias", args("mediaType", 0, "allowGif", true)).notImplemented);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void oldEmbeddingRegistrarAnswers() {
        final Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Detached first, so any answer comes from the handler that the old-style registrar sets
        // up.
        plugin.onDetachedFromEngine(binding);
        MediaManagerPlugin.registerWith(new PluginRegistry.Registrar() {
            @Override
            public Activity activity() {
                return activity;
            }

            @Override
            public BinaryMessenger messenger() {
                return dart;
            }
        });
        assertEquals(new ArrayList<>(), call("getMedias", args("mediaType", 1, "allowGif", false)).value());
    }

    /** Each album as "name: title title ..." in the order given. */
    List<String> albums(Object mediaType, boolean allowGif) {
        List<String> albums = new ArrayList<>();
        for (Object album : (List<?>) call("getMedias", args("mediaType", mediaType, "allowGif", allowGif)).value()) {
            // Each album map has a name and a medias list whose items carry their own name.
            StringBuilder line = new StringBuilder((String) ((Map<?, ?>) album).get("name")).append(":");
            for (Object media : (List<?>) ((Map<?, ?>) album).get("medias")) line.append(" ").append(((Map<?, ?>) media).get("name"));
            albums.add(line.toString());
        }
        return albums;
    }

    @Test
    public void getMediasGroupsNewestFirst() {
        // Dates added: one 100, anim 300, clip 200, two 50; the albums are the parent folders A
        // and B.
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(dir, "A/one.jpg"), "image/jpeg", 100, 0);
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(dir, "A/anim.gif"), "image/gif", 300, 0);
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(dir, "B/clip.mp4"), "video/mp4", 200, 12999);
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(dir, "B/two.jpg"), "image/jpeg", 50, 0);

        // Albums and items are ordered newest first: with the GIF left out, B's newest item is
        // clip at 200 against A's 100, so B leads; mediaType null takes both images and videos.
        assertEquals(List.of("B: clip.mp4 two.jpg", "A: one.jpg"), albums(null, false));
        // Allowing the GIF brings anim at 300 into A, which then leads.
        assertEquals(List.of("A: anim.gif one.jpg", "B: clip.mp4 two.jpg"), albums(2, true));
        // Images only: A's one at 100 beats B's two at 50.
        assertEquals(List.of("A: one.jpg", "B: two.jpg"), albums(0, false));
        assertEquals(List.of("B: clip.mp4"), albums(1, false));

        Map<?, ?> video = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) call("getMedias", args("mediaType", 1, "allowGif", false))
                .value()).get(0)).get("medias")).get(0);
        assertEquals(1, video.get("mediaType"));
        // The stored 12999 ms comes back as duration 12, whole seconds rounded down.
        assertEquals(12, video.get("duration"));
        assertEquals(new File(dir, "B/clip.mp4").getAbsolutePath(), video.get("path"));
    }

    /** MediaStore refusing the app, as it does without the read permission. */
    public static class RefusingProvider extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            throw new SecurityException("Permission denial");
        }
    }

    @Test
    public void getMediasRefusedRepliesWithTheError() {
        // Replaces the provider under the media authority for this test only, since attach
        // registers the usual one before each test.
        Robolectric.setupContentProvider(RefusingProvider.class, "media");
        // The reply's error code is the exception's simple class name.
        assertEquals("SecurityException", call("getMedias", args("mediaType", 0, "allowGif", true)).code);
    }

    File dcim(String path) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), path);
    }

    @Test
    public void saveImageToGallery() throws Exception {
        File image = jpeg("photo.jpg", 40, 30, 1);
        // The bytes are written unchanged to DCIM/folderName/name.jpg, and the file is listed
        // under an album named after the folder, with the name given.
        call("saveImageToGallery", args("bytes", bytes(image), "name", "photo", "folderName", "Trips")).value();
        assertArrayEquals(bytes(image), bytes(dcim("Trips/photo.jpg")));
        assertEquals(List.of("Trips: photo"), albums(0, false));
    }

    @Test
    public void saveImageToGalleryWithPath() throws Exception {
        File image = png("logo.png", 40, 30);
        call("saveImageToGalleryWithPath", args("path", image.getAbsolutePath(), "name", "logo", "folderName", "Art")).value();
        // The extension comes from the source file, here .png.
        assertArrayEquals(bytes(image), bytes(dcim("Art/logo.png")));
        assertEquals(List.of("Art: logo"), albums(0, false));
    }

    @Test
    public void saveVideoToGalleryWithPath() throws Exception {
        File video = new File(dir, "clip.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[]{0, 1, 2, 3});
        // Declares video data for the four-byte file's path before it is saved.
        MediaDevice.video(DataSource.toDataSource(video.getAbsolutePath()), 1920, 1080, 90, 12999);
        call("saveVideoToGalleryWithPath", args("path", video.getAbsolutePath(), "name", "clip", "folderName", "Films")).value();
        assertArrayEquals(bytes(video), bytes(dcim("Films/clip.mp4")));
        assertEquals(List.of("Films: clip"), albums(1, false));
    }

    @Test
    public void galleryChangesReachDartWhileListening() throws Exception {
        String channel = "elroren.github.com/media_manager_gallery_change_event";
        Events events = new Events();
        Reply listening = new Reply();
        dart.listen(channel, null, events, listening);
        // Waiting for the listen reply makes sure the stream is active before the save.
        listening.await().value();
        call("saveImageToGallery", args("bytes", bytes(jpeg("a.jpg", 4, 4, 1)), "name", "a", "folderName", null)).value();
        // At least one event is expected, since one save may cause more than one change.
        assertTrue(events.received.size() >= 1);

        int before = events.received.size();
        Reply cancelled = new Reply();
        dart.cancel(channel, null, cancelled);
        cancelled.await().value();
        call("saveImageToGallery", args("bytes", bytes(jpeg("b.jpg", 4, 4, 1)), "name", "b", "folderName", null)).value();
        // Once the cancel is acknowledged, a further save sends nothing.
        assertEquals(before, events.received.size());
    }

    @Test
    public void queryThumbnailNeedsAtLeastTheSize() {
        long id = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(dir, "big.jpg"), "image/jpeg", 1, 0);
        ContentValues thumbnail = new ContentValues();
        thumbnail.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MINI_KIND);
        thumbnail.put(MediaStore.Images.Thumbnails.IMAGE_ID, id);
        thumbnail.put(MediaStore.Images.Thumbnails.DATA, "/thumbs/big.jpg");
        // The stored thumbnail is 320x240 for the image's id.
        thumbnail.put(MediaStore.Images.Thumbnails.WIDTH, 320);
        thumbnail.put(MediaStore.Images.Thumbnails.HEIGHT, 240);
        context.getContentResolver().insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbnail);

        MediaFile found = ThumbnailUtils.queryThumbnail(context, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, id, 320, 200);
        // 320x200 fits inside 320x240, so the stored path is returned with isDirty false.
        assertEquals(Map.of("path", "/thumbs/big.jpg", "isDirty", false), found.toJson());
        // A width of 321 is more than the stored 320, so there is no match.
        assertNull(ThumbnailUtils.queryThumbnail(context, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, id, 321, 200));
        // Looking up the same id as a video finds nothing, since the row is an image thumbnail.
        assertNull(ThumbnailUtils.queryThumbnail(context, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, id, 1, 1));
    }
}
