/*
 * Connects a Flutter method channel to the device media store so the Dart side can list images and
 * videos grouped into albums, make thumbnails, read properties, compress images and videos, and
 * save images and videos into the gallery. startListening must run first, because it stores the
 * context that every later call uses and registers one method channel and two event channels.
 * onMethodCall reads the arguments on the calling thread and runs most of the work on the
 * AsyncTask thread pool. Replies go back through MethodResultWrapper, which reposts each one to
 * the main looper. Video compression instead returns a Future, kept in compressFutures under a
 * uuid the caller supplies; it streams progress over the compress event channel and can be
 * cancelled by that uuid. The gallery event channel sends an empty event whenever the external
 * files collection changes.
 */
package com.github.elroren.media.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.github.elroren.media.manager.models.Album;
import com.github.elroren.media.manager.models.Media;
import com.github.elroren.media.manager.models.MediaFile;
import com.otaliastudios.transcoder.TranscoderListener;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Holds the state for one binding: the stored context, the three channels, the progress sink and
 * the running video compressions. stopListening clears the channel handlers but keeps the context,
 * so a later startListening replaces everything it had set.
 */
public class MethodCallHandlerImpl implements MethodChannel.MethodCallHandler {
  private static final String TAG = MethodCallHandlerImpl.class.getSimpleName();

  /**
   * Projection for the gallery query in getMedias. getAlbums looks up every column here by name
   * with getColumnIndexOrThrow, so a column taken out of this array makes that lookup throw
   * IllegalArgumentException instead of returning a default.
   */
  private static String[] mediaColumns = new String[]{
    MediaStore.Files.FileColumns.MEDIA_TYPE,
    MediaStore.Files.FileColumns.BUCKET_ID,
    MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
    MediaStore.Files.FileColumns._ID,
    MediaStore.Files.FileColumns.DATA,
    MediaStore.Files.FileColumns.TITLE,
    MediaStore.Files.FileColumns.SIZE,
    MediaStore.Files.FileColumns.DATE_ADDED,
    MediaStore.Files.FileColumns.DATE_MODIFIED,
    MediaStore.Files.FileColumns.WIDTH,
    MediaStore.Files.FileColumns.HEIGHT,
    MediaStore.Files.FileColumns.MIME_TYPE,
    MediaStore.Files.FileColumns.ORIENTATION,
    MediaStore.Files.FileColumns.DURATION
  };

  private Context context;
  private MethodChannel methodChannel;
  private EventChannel videoCompressEventChannel;
  /**
   * Set while a Dart listener is subscribed to the compress event channel and null otherwise.
   * Progress callbacks check it, so progress reported while no one is listening is dropped rather
   * than buffered.
   */
  private EventChannel.EventSink videoCompressSink;
  private EventChannel galleryChangeEventChannel;

  /**
   * Running video compressions, keyed by the uuid the Dart side passes to compressAlbumVideo or
   * compressFileVideo. An entry is put after the compression starts and is removed by its
   * completed, cancelled or failed callback, or by onCompressVideoCancel. Reusing a uuid
   * overwrites the earlier Future in the map.
   */
  private Map<String, Future<Void>> compressFutures = new HashMap<>();

  /**
   * The channel names must be the same strings the Dart side opens, or calls and events never
   * meet. The context is stored here for every later media store, file and thumbnail call.
   */
  void startListening(Context context, BinaryMessenger messenger) {
    this.context = context;
    methodChannel = new MethodChannel(messenger, "elroren.github.com/media_manager");
    methodChannel.setMethodCallHandler(this);
    videoCompressEventChannel = new EventChannel(messenger, "elroren.github.com/media_manager_video_compress_event");
    videoCompressEventChannel.setStreamHandler(new EventChannel.StreamHandler() {

      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        // The sink is kept in a field because progress arrives later, from the transcoder
        // listeners that onMethodCall creates.
        videoCompressSink = events;
      }

      @Override
      public void onCancel(Object arguments) {
        videoCompressSink = null;
      }
    });
    galleryChangeEventChannel = new EventChannel(messenger, "elroren.github.com/media_manager_gallery_change_event");
    galleryChangeEventChannel.setStreamHandler(new EventChannel.StreamHandler() {

      private ContentObserver contentObserver;

      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        // Because the Handler is bound to the main looper, onChange runs on the main thread, where
        // the event sink can be used. The event carries no payload, so a listener has to query
        // again, for example with getMedias, to learn what changed.
        contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

          @Override
          public void onChange(boolean selfChange) {
            events.success(null);
          }
        };
        Uri uri = MediaStore.Files.getContentUri("external");
        ContentResolver resolver = context.getContentResolver();
        // With notifyForDescendants true, notifications for per-item URIs beneath the collection
        // are delivered too, not only those for the collection URI itself.
        resolver.registerContentObserver(uri, true, contentObserver);
      }

      @Override
      public void onCancel(Object arguments) {
        // Unregisters the observer created by the latest onListen. Each new onListen builds a
        // fresh observer, so there is one registration per subscription.
        context.getContentResolver().unregisterContentObserver(contentObserver);
      }
    });
  }

  /**
   * The null checks make repeated calls harmless, because a second call finds the fields already
   * cleared and does nothing.
   */
  void stopListening() {
    if (methodChannel != null) {
      methodChannel.setMethodCallHandler(null);
      methodChannel = null;
    }
    if (videoCompressEventChannel != null) {
      videoCompressEventChannel.setStreamHandler(null);
      videoCompressEventChannel = null;
    }
    if (galleryChangeEventChannel != null) {
      galleryChangeEventChannel.setStreamHandler(null);
      galleryChangeEventChannel = null;
    }
  }

  @Override
  public void onMethodCall(MethodCall methodCall, MethodChannel.Result r) {
    // The wrapper lets the runnables below call success or error from pool threads and moves each
    // reply onto the main thread.
    final MethodResultWrapper result = new MethodResultWrapper(r);
    if (methodCall.method.equals("getMedias")) {
      // Arguments are unboxed here on the calling thread, before the task is queued. A missing or
      // wrongly typed argument, such as a null allowGif unboxed to boolean, therefore throws from
      // onMethodCall itself and never reaches the catch inside the runnable.
      final int mediaType = getMediaType(methodCall.argument("mediaType"));
      final boolean allowGif = methodCall.argument("allowGif");
      // The media store query runs on the shared AsyncTask pool so the main thread is not blocked.
      // Any Throwable, errors included, becomes an error reply whose code is the exception's
      // simple class name; the other pool branches below follow the same pattern.
      Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
      executor.execute(new Runnable() {

        @Override
        public void run() {
          try {
            result.success(Album.toJson(getMedias(mediaType, allowGif)));
          } catch (Throwable e) {
            result.error(e.getClass().getSimpleName(), e.getMessage(), null);
          }
        }
      });
    } else if (methodCall.method.equals("getAlbumMediaThumbnail")) {
      final int mediaType = getMediaType(methodCall.argument("mediaType"));
      final long id = getLong(methodCall.argument("id"));
      // quality is a fraction that becomes a 0 to 100 integer by multiplying and truncating. For
      // example, 0.8 gives 80, and 0.857 gives 85.7, which the cast cuts to 85.
      final double quality = methodCall.argument("quality");
      // targetWidth and targetHeight are unboxed to int here, so the thumbnail calls need both
      // values. The image compress branches keep them as Integer instead.
      final int targetWidth = methodCall.argument("targetWidth");
      final int targetHeight = methodCall.argument("targetHeight");
      // timeUs goes through getLong because the channel codec delivers a Dart int as an Integer
      // when it fits in 32 bits and as a Long otherwise.
      final long timeUs = getLong(methodCall.argument("timeUs"));
      Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
      executor.execute(new Runnable() {

        @Override
        public void run() {
          try {
            result.success(getThumbnail(mediaType, id, (int) (quality * 100), targetWidth, targetHeight, timeUs).toJson());
          } catch (Throwable e) {
            result.error(e.getClass().getSimpleName(), e.getMessage(), null);
          }
        }
      });
    } else if (methodCall.method.equals("getMemoryMediaThumbnail")) {
      final int mediaType = getMediaType(methodCall.argument("mediaType"));
      final byte[] data = methodCall.argument("bytes");
      final double quality = methodCall.argument("quality");
      final int targetWidth = methodCall.argument("targetWidth");
      final int targetHeight = methodCall.argument("targetHeight");
      final long timeUs = getLong(methodCall.argument("timeUs"));
      Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
      executor.execute(new Runnable() {

        @Override
        public void run() {
          try {
            result.success(getThumbnail(mediaType, data, (int) (quality * 100), targetWidth, targetHeight, timeUs).toJson());
          } catch (Throwable e) {
            result.error(e.getClass().getSimpleName(), e.getMessage(), null);
          }
        }
      });
    } else if (methodCall.method.equals("getFileMediaThumbnail")) {
      final int mediaType = getMediaType(methodCall.argument("mediaType"));
      final String path = methodCall.argument("path");
      final double quality = methodCall.argument("quality");
      final int targetWidth = methodCall.argument("targetWidth");
      final int targetHeight = methodCall.argument("targetHeight");
      final long timeUs = getLong(methodCall.argument("timeUs"));
      Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
      executor.execute(new Runnable() {

        @Override
        public void run() {
          try {
            result.success(getThumbnail(mediaType, path, (int) (quality * 100), targetWidth, targetHeight, timeUs).toJson());
          } catch (Throwable e) {
            result.error(e.getClass().getSimpleName(), e.getMessage(), null);
          }
        }
      });
    } else if (methodCall.method.equals("getAlbumMediaProperties")) {
      final int mediaType = getMediaType(methodCall.argument("mediaType"));
      final long id = getLong(methodCall.argument("id"));
      Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
      executor.execute(new Runnable() {

        @Override
        public void run() {
          try {
            // The row id is resolved against the generic external files collection for any media
            // type, and mediaType is passed to Utils.getProperties alongside it.
            Uri uri = MediaStore.Files.getContentUri("external", id);
            result.success(Utils.getProperties(context, mediaType, uri));
          } catch (Throwable e) {
            result.error(e.getClass().getSimpleName(), e.getMessage(), null);
          }
        }
      });
    } else if (methodCall.method.equals("getMemoryMediaProperties")) {
      final int mediaType = getMediaType(methodCall.argument("mediaType"));
      final byte[] bytes = methodCall.argument("bytes");
      Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
      executor.execute(new Runnable() {

        @Override
        public void run() {
          try {
            result.success(Utils.getProperties(mediaType, bytes));
          } catch (Throwable e) {
            result.error(e.getClass().getSimpleName(), e.getMessage(), null);
          }
        }
      });
    } else if (methodCall.method.equals("getFileMediaProperties")) {
      final int mediaType = getMediaType(methodCall.argument("mediaType"));
      final String path = methodCall.argument("path");
      Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
      executor.execute(new Runnable() {

        @Override
        public void run() {
          try {
            result.success(Utils.getProperties(mediaType, path));
          } catch (Throwable e) {
            result.error(e.getClass().getSimpleName(), e.getMessage(), null);
          }
        }
      });
    } else if (methodCall.method.equals("compressAlbumImage")) {
      final long id = getLong(methodCall.argument("id"));
      final double quality = methodCall.argument("quality");
      // As a boxed Integer, a null width or height stays null instead of throwing on unboxing, so
      // the caller may leave either out. What a null means is decided inside
      // CompressUtils.compressImage.
      final Integer targetWidth = methodCall.argument("targetWidth");
      final Integer targetHeight = methodCall.argument("targetHeight");
      Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
      executor.execute(new Runnable() {

        @Override
        public void run() {
          try {
            Uri uri = MediaStore.Files.getContentUri("external", id);
            // The String returned by CompressUtils is sent back to Dart as the reply without
            // change.
            String file = CompressUtils.compressImage(context, uri, (int) (quality * 100), targetWidth, targetHeight);
            result.success(file);
          } catch (Throwable e) {
            result.error(e.getClass().getSimpleName(), e.getMessage(), null);
          }
        }
      });
    } else if (methodCall.method.equals("compressAlbumVideo")) {
      final String uuid = methodCall.argument("uuid");
      final long id = getLong(methodCall.argument("id"));
      final int frameRate = methodCall.argument("frameRate");
      final int keyFrameInterval = methodCall.argument("keyFrameInterval");
      // Dart doubles arrive as Double. Each one is unboxed and narrowed to float because
      // compressVideo takes floats, so 0.5 stays exact while values with more digits lose
      // precision.
      final float fraction = ((Double) methodCall.argument("fraction")).floatValue();
      final float aspectRatio = ((Double) methodCall.argument("aspectRatio")).floatValue();
      final float speedFactor = ((Double) methodCall.argument("speedFactor")).floatValue();
      final int rotation = methodCall.argument("rotation");
      // This branch does not use the executor. compressVideo returns a Future and reports through
      // the listener, so onMethodCall returns at once and the reply comes later from one of the
      // listener callbacks.
      Uri uri = MediaStore.Files.getContentUri("external", id);
      // The output goes to a new temp .mp4 chosen before the job starts. On success its absolute
      // path is the reply; on cancel or failure the file is deleted.
      final String outPath = Utils.getTempFile(context, "mp4").getAbsolutePath();
      // JELLY_BEAN_MR2 is API level 18, which matches the message in the else branch. On older
      // devices the call fails at once with UnsupportedError and nothing is stored in
      // compressFutures.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        Future<Void> future = CompressUtils.compressVideo(context, uri, outPath, frameRate, keyFrameInterval, fraction, aspectRatio, speedFactor, rotation, new TranscoderListener() {
          @Override
          public void onTranscodeProgress(double progress) {
            // Each progress event carries the uuid, so a listener on the shared event channel can
            // tell which of several concurrent compressions it belongs to.
            Map<String, Object> args = new HashMap<>();
            args.put("uuid", uuid);
            args.put("progress", progress);
            if (videoCompressSink != null) {
              videoCompressSink.success(args);
            }
          }

          @Override
          public void onTranscodeCompleted(int successCode) {
            // Because the entry is removed here, a later onCompressVideoCancel for this uuid finds
            // nothing and simply replies success.
            compressFutures.remove(uuid);
            result.success(outPath);
          }

          @Override
          public void onTranscodeCanceled() {
            compressFutures.remove(uuid);
            new File(outPath).delete();
            // Cancellation replies with the fixed code TranscodeCanceled and no message. Failure
            // in this branch uses TranscodeError plus the exception message, while
            // compressFileVideo reports failure under the exception's class name.
            result.error("TranscodeCanceled", null, null);
          }

          @Override
          public void onTranscodeFailed(Throwable exception) {
            compressFutures.remove(uuid);
            new File(outPath).delete();
            result.error("TranscodeError", exception.getMessage(), null);
          }
        });
        // The Future is stored only after compressVideo returns, and onCompressVideoCancel looks
        // it up under this uuid.
        compressFutures.put(uuid, future);
      } else {
        result.error("UnsupportedError", "Requires a minimum API level of 18.", null);
      }
    } else if (methodCall.method.equals("onCompressVideoCancel")) {
      // For this method the whole argument is the uuid rather than a map. The reply is
      // success(null) whether or not a job with that uuid was listed.
      Future<Void> future = compressFutures.remove(methodCall.arguments);
      if (future != null) {
        // cancel(true) allows the running task to be interrupted. Any reply to the pending
        // compress call comes from that call's own listener, not from this branch.
        future.cancel(true);
      }
      result.success(null);
    } else if (methodCall.method.equals("compressImage")) {
      final byte[] bytes = methodCall.argument("bytes");
      final double quality = methodCall.argument("quality");
      final Integer targetWidth = methodCall.argument("targetWidth");
      final Integer targetHeight = methodCall.argument("targetHeight");
      Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
      executor.execute(new Runnable() {

        @Override
        public void run() {
          try {
            String file = CompressUtils.compressImage(context, bytes, (int) (quality * 100), targetWidth, targetHeight);
            result.success(file);
          } catch (Throwable e) {
            result.error(e.getClass().getSimpleName(), e.getMessage(), null);
          }
        }
      });
    } else if (methodCall.method.equals("compressFileImage")) {
      final String source = methodCall.argument("path");
      final double quality = methodCall.argument("quality");
      final Integer targetWidth = methodCall.argument("targetWidth");
      final Integer targetHeight = methodCall.argument("targetHeight");
      Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
      executor.execute(new Runnable() {

        @Override
        public void run() {
          try {
            String file = CompressUtils.compressImage(context, source, (int) (quality * 100), targetWidth, targetHeight);
            result.success(file);
          } catch (Throwable e) {
            result.error(e.getClass().getSimpleName(), e.getMessage(), null);
          }
        }
      });
    } else if (methodCall.method.equals("compressFileVideo")) {
      final String uuid = methodCall.argument("uuid");
      final String path = methodCall.argument("path");
      final int frameRate = methodCall.argument("frameRate");
      final int keyFrameInterval = methodCall.argument("keyFrameInterval");
      final float fraction = ((Double) methodCall.argument("fraction")).floatValue();
      final float aspectRatio = ((Double) methodCall.argument("aspectRatio")).floatValue();
      final float speedFactor = ((Double) methodCall.argument("speedFactor")).floatValue();
      final int rotation = methodCall.argument("rotation");
      final String outPath = Utils.getTempFile(context, "mp4").getAbsolutePath();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        // The file path goes straight to compressVideo without the context, whereas the album
        // variant first builds a content uri from the row id.
        Future<Void> future = CompressUtils.compressVideo(path, outPath, frameRate, keyFrameInterval, fraction, aspectRatio, speedFactor, rotation, new TranscoderListener() {
          @Override
          public void onTranscodeProgress(double progress) {
            Map<String, Object> args = new HashMap<>();
            args.put("uuid", uuid);
            args.put("progress", progress);
            if (videoCompressSink != null) {
              videoCompressSink.success(args);
            }
          }

          @Override
          public void onTranscodeCompleted(int successCode) {
            compressFutures.remove(uuid);
            result.success(outPath);
          }

          @Override
          public void onTranscodeCanceled() {
            compressFutures.remove(uuid);
            new File(outPath).delete();
            result.error("TranscodeCanceled", null, null);
          }

          @Override
          public void onTranscodeFailed(Throwable exception) {
            compressFutures.remove(uuid);
            new File(outPath).delete();
            result.error(exception.getClass().getSimpleName(), exception.getMessage(), null);
          }
        });
        compressFutures.put(uuid, future);
      } else {
        result.error("UnsupportedError", "Requires a minimum API level of 18.", null);
      }
    } else if (methodCall.method.equals("saveImageToGallery")) {
      final byte[] bytes = methodCall.argument("bytes");
      final String name = methodCall.argument("name");
      final String folderName = methodCall.argument("folderName");
      Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
      executor.execute(new Runnable() {

        @Override
        public void run() {
          try {
            // Failure here is always reported under the fixed code SaveError, while the path-based
            // save branches use the exception's class name.
            insertImage(bytes, name, folderName);
            result.success(null);
          } catch (Throwable e) {
            result.error("SaveError", e.getMessage(), null);
          }
        }
      });
    } else if (methodCall.method.equals("saveImageToGalleryWithPath")) {
      final String path = methodCall.argument("path");
      final String name = methodCall.argument("name");
      final String folderName = methodCall.argument("folderName");
      Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
      executor.execute(new Runnable() {

        @Override
        public void run() {
          try {
            // Passing a String selects the file-based insertImage overload, so the image is read
            // from this path rather than from bytes.
            insertImage(path, name, folderName);
            result.success(null);
          } catch (Throwable e) {
            result.error(e.getClass().getSimpleName(), e.getMessage(), null);
          }
        }
      });
    } else if (methodCall.method.equals("saveVideoToGalleryWithPath")) {
      final String path = methodCall.argument("path");
      final String name = methodCall.argument("name");
      final String folderName = methodCall.argument("folderName");
      Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
      executor.execute(new Runnable() {

        @Override
        public void run() {
          try {
            insertVideo(path, name, folderName);
            result.success(null);
          } catch (Throwable e) {
            result.error(e.getClass().getSimpleName(), e.getMessage(), null);
          }
        }
      });
    } else {
      // Any method name not matched above gets notImplemented, which is posted to the main thread
      // like every other reply.
      result.notImplemented();
    }
  }

  /**
   * Maps the Dart index to a MediaStore type: 0 gives MEDIA_TYPE_IMAGE, 1 gives MEDIA_TYPE_VIDEO,
   * and null or any other integer gives MEDIA_TYPE_NONE, which getMedias reads as images and
   * videos together. A non-null value that is not an Integer throws ClassCastException at the
   * cast.
   */
  private int getMediaType(Object mediaType) {
    int type = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    if (mediaType != null && (int) mediaType == 0) {
      type = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    } else if (mediaType != null && (int) mediaType == 1) {
      type = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    }
    return type;
  }

  /**
   * Builds a SQL selection over the external files collection, sorted newest first by DATE_ADDED.
   * For example, MEDIA_TYPE_NONE with allowGif false gives "media_type IN (1,3) AND
   * mime_type!='image/gif'", since the image and video type constants are 1 and 3.
   */
  private List<Album> getMedias(int mediaType, boolean allowGif) {
    String[] projection = mediaColumns;
    Uri queryUri = MediaStore.Files.getContentUri("external");
    String selection = null;
    if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
      selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
      selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    } else {
      selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + "," + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
    }
    if (!allowGif) {
      // The GIF type string comes from MimeTypeMap, and the filter compares the MIME_TYPE column
      // against it exactly, so only rows stored with that exact string are excluded.
      String gif = MimeTypeMap.getSingleton().getMimeTypeFromExtension("gif");
      selection = selection + " AND " + MediaStore.Files.FileColumns.MIME_TYPE + "!='" + gif + "'";
    }
    Cursor cursor = null;
    try {
      // The cursor is closed in finally even when getAlbums throws. A null cursor from query is
      // passed on, and getAlbums then returns an empty list.
      cursor = context.getContentResolver().query(queryUri, projection, selection, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
      return getAlbums(cursor);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Groups rows into albums by bucket id, using the map for lookup and the list for order. Albums
   * appear in the order their first row is read, so with the DATE_ADDED DESC sort the first album
   * is the one holding the most recently added item. An empty or null cursor gives an empty list.
   */
  private List<Album> getAlbums(Cursor cursor) {
    Map<Long, Album> albums = new HashMap<>();
    List<Album> list = new ArrayList<>();
    while (cursor != null && cursor.moveToNext()) {
      long bucketId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_ID));
      String bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME));
      int mediaType = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE));
      long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
      String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
      String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE));
      long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
      long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED));
      long dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED));
      int width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.WIDTH));
      int height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.HEIGHT));
      String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
      int orientation = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.ORIENTATION));
      int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DURATION));
      // DURATION is divided by 1000 with integer division, so 2500 becomes 2 and 999 becomes 0.
      Media media = new Media(mediaType, id, data, title, size, dateAdded, dateModified, width, height, mimeType, orientation, duration / 1000);
      // A bucket seen before has the media appended to its existing album. A new bucket creates an
      // album and records it in both the list and the map, so later rows find it.
      if (albums.containsKey(bucketId)) {
        Album album = albums.get(bucketId);
        album.add(media);
      } else {
        Album album = new Album(bucketId, bucketName);
        album.add(media);
        list.add(album);
        albums.put(bucketId, album);
      }
    }
    return list;
  }

  /**
   * Builds a MediaStore row under DCIM from the decoded image facts, inserts it into the images
   * collection and hands the bytes and the new row's uri to Utils.copyTo. For example, name photo
   * decoding as image/jpeg gets the extension jpg, so with folderName Trips the DATA path is
   * Trips/photo.jpg inside the public DCIM directory.
   */
  private void insertImage(byte[] bytes, String name, String folderName) throws IOException {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = false;
    // The returned bitmap is discarded; only the fields the decode fills into options are used:
    // outMimeType, outWidth and outHeight.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    String mimeType = options.outMimeType;
    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    // When MimeTypeMap knows no extension for the decoded type, the name is used as given, with no
    // suffix.
    String fileName = extension == null ? name : name + "." + extension;
    int orientation = Utils.getOrientation(bytes);
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
    // RELATIVE_PATH exists only from Android Q, so it is set only there and only when a folder is
    // given. The DATA path below is filled on every version.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && folderName != null) {
      values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + folderName);
    }
    String path = folderName != null ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folderName + File.separator + fileName).getAbsolutePath() : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), fileName).getAbsolutePath();
    long timeMillis = System.currentTimeMillis();
    values.put(MediaStore.Images.Media.TITLE, name);
    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
    values.put(MediaStore.Images.Media.DATE_TAKEN, timeMillis);
    values.put(MediaStore.Images.Media.DATE_ADDED, timeMillis);
    values.put(MediaStore.Images.Media.DATE_MODIFIED, timeMillis);
    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
    values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
    values.put(MediaStore.Images.Media.DATA, path);
    values.put(MediaStore.Images.Media.SIZE, bytes.length);
    values.put(MediaStore.Images.Media.WIDTH, options.outWidth);
    values.put(MediaStore.Images.Media.HEIGHT, options.outHeight);
    ContentResolver resolver = context.getContentResolver();
    // insert returns the uri of the new row, and copyTo then writes the content through the same
    // resolver.
    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    Utils.copyTo(bytes, resolver, uri);
  }

  /**
   * Same steps as the byte-array variant, except that the bounds, orientation and size are read
   * from the file at the given path.
   */
  private void insertImage(String file, String name, String folderName) throws IOException {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = false;
    BitmapFactory.decodeFile(file, options);
    String mimeType = options.outMimeType;
    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    String fileName = extension == null ? name : name + "." + extension;
    int orientation = Utils.getOrientation(file);
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && folderName != null) {
      values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + folderName);
    }
    String path = folderName != null ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folderName + File.separator + fileName).getAbsolutePath() : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), fileName).getAbsolutePath();
    long timeMillis = System.currentTimeMillis();
    values.put(MediaStore.Images.Media.TITLE, name);
    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
    values.put(MediaStore.Images.Media.DATE_TAKEN, timeMillis);
    values.put(MediaStore.Images.Media.DATE_ADDED, timeMillis);
    values.put(MediaStore.Images.Media.DATE_MODIFIED, timeMillis);
    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
    values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
    values.put(MediaStore.Images.Media.DATA, path);
    values.put(MediaStore.Images.Media.SIZE, new File(file).length());
    values.put(MediaStore.Images.Media.WIDTH, options.outWidth);
    values.put(MediaStore.Images.Media.HEIGHT, options.outHeight);
    ContentResolver resolver = context.getContentResolver();
    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    Utils.copyTo(file, resolver, uri);
  }

  /**
   * Reads width, height, rotation, MIME type and duration with MediaMetadataRetriever. It then
   * inserts a video row under DCIM the same way the image variants do and copies the file to the
   * new row's uri.
   */
  private void insertVideo(String file, String name, String folderName) throws IOException {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(file);
      // extractMetadata returns null for an absent key, and parseInt then throws
      // NumberFormatException. That exception leaves insertVideo and becomes the error reply of
      // saveVideoToGalleryWithPath.
      int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
      int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
      int orientation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
      String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
      long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
      String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
      String fileName = extension == null ? name : name + "." + extension;
      ContentValues values = new ContentValues();
      values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && folderName != null) {
        values.put(MediaStore.Video.VideoColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + folderName);
      }
      String path = folderName != null ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folderName + File.separator + fileName).getAbsolutePath() : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), fileName).getAbsolutePath();
      long timeMillis = System.currentTimeMillis();
      values.put(MediaStore.Video.Media.TITLE, name);
      values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
      values.put(MediaStore.Video.Media.DATE_TAKEN, timeMillis);
      values.put(MediaStore.Video.Media.DATE_ADDED, timeMillis);
      values.put(MediaStore.Video.Media.DATE_MODIFIED, timeMillis);
      values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
      values.put(MediaStore.Video.Media.ORIENTATION, orientation);
      values.put(MediaStore.Video.Media.DATA, path);
      values.put(MediaStore.Video.Media.SIZE, new File(file).length());
      values.put(MediaStore.Video.Media.WIDTH, width);
      values.put(MediaStore.Video.Media.HEIGHT, height);
      values.put(MediaStore.Video.Media.DURATION, duration);
      ContentResolver resolver = context.getContentResolver();
      Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
      Utils.copyTo(file, resolver, uri);
    } finally {
      // release runs even when parsing or insertion throws. A RuntimeException from release is
      // swallowed so that it cannot replace the exception already in flight or fail a save that
      // has finished.
      try {
        retriever.release();
      } catch (RuntimeException ignore) {
      }
    }
  }


  private Uri getUri(int mediaType, long id) {
    if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
      return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
      return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
    } else {
      throw new AssertionError("Not support MediaType: " + mediaType);
    }
  }

  /**
   * The three overloads differ only in the source: row id, bytes or file path. Each forwards to
   * the matching ThumbnailUtils.createThumbnail along with the stored context.
   */
  private MediaFile getThumbnail(int mediaType, long id, int quality, int targetWidth, int targetHeight, long timeUs) throws IOException {
    return ThumbnailUtils.createThumbnail(context, mediaType, id, quality, targetWidth, targetHeight, timeUs);
  }

  private MediaFile getThumbnail(int mediaType, byte[] data, int quality, int targetWidth, int targetHeight, long timeUs) throws IOException {
    return ThumbnailUtils.createThumbnail(context, mediaType, data, quality, targetWidth, targetHeight, timeUs);
  }

  private MediaFile getThumbnail(int mediaType, String file, int quality, int targetWidth, int targetHeight, long timeUs) throws IOException {
    return ThumbnailUtils.createThumbnail(context, mediaType, file, quality, targetWidth, targetHeight, timeUs);
  }

  /**
   * Widens whichever integer box a Dart int arrives as: 42 sent as an Integer returns 42L, and a
   * Long is unboxed directly. A null fails with NullPointerException on unboxing and any other
   * type throws ClassCastException, both on the calling thread.
   */
  private long getLong(Object value) {
    if (value instanceof Integer) {
      return Long.valueOf((int) value);
    } else if (value instanceof Short) {
      return Long.valueOf((short) value);
    } else if (value instanceof Byte) {
      return Long.valueOf((byte) value);
    } else {
      return (long) value;
    }
  }

  /**
   * Flutter channel replies must be delivered on the platform's main thread, while the tasks above
   * finish on pool threads. Each method therefore posts the real reply to a Handler on the main
   * looper, which defers it to a later loop turn even when the caller is already on the main
   * thread.
   */
  private static class MethodResultWrapper implements MethodChannel.Result {
    private MethodChannel.Result methodResult;
    private Handler handler;

    MethodResultWrapper(MethodChannel.Result result) {
      methodResult = result;
      // Binding the Handler to the main looper explicitly keeps replies on the main thread,
      // whatever thread later calls success, error or notImplemented.
      handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void success(final Object result) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          methodResult.success(result);
        }
      });
    }

    @Override
    public void error(
      final String errorCode, final String errorMessage, final Object errorDetails) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          methodResult.error(errorCode, errorMessage, errorDetails);
        }
      });
    }

    @Override
    public void notImplemented() {
      handler.post(new Runnable() {
        @Override
        public void run() {
          methodResult.notImplemented();
        }
      });
    }
  }
}
