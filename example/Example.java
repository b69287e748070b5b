/*
 * Drives the plugins from a script under Robolectric, with this class in Dart's place. run
 * attaches MediaManagerPlugin and FlutterWebViewPlugin to one DartMessenger, subscribes to two
 * event channels, then handles the calls file line by line. Lines starting with "video" declare
 * video data for a path, lines starting with "service" configure and start FlutterService, and all
 * other lines are "channel method [json]" calls whose replies are printed. Events are printed by
 * listen's handlers as they arrive.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.github.elroren.media.manager.MediaManagerPlugin;
import com.github.elroren.service.FlutterService;
import com.github.elroren.testing.Events;
import com.github.elroren.testing.Reply;
import com.obvezo.app.plugin.webview.FlutterWebViewPlugin;

import device.MediaDevice;
import device.MediaStoreProvider;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.FlutterCallbackInformation;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plugins' host, played: Robolectric is Android, the Flutter stand-in is the engine, and this
 * class is Dart, sending each call of the calls file (-Dcalls=FILE) and printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    static final String BACKGROUND = "elroren.github.com/service_background";

    /**
     * Shared by both plugins, every call line and every listener, so a script line can reach any
     * channel a plugin registered.
     */
    final DartMessenger dart = new DartMessenger();

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaDevice.install();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(context, dart, new PlatformViewRegistry());
        new MediaManagerPlugin().onAttachedToEngine(binding);
        new FlutterWebViewPlugin().onAttachedToEngine(binding);
        // Subscribed before any call, so events caused by the calls are printed.
        listen("elroren.github.com/media_manager_video_compress_event");
        listen("elroren.github.com/media_manager_gallery_change_event");

        // -Dcalls names the file, else example/calls.txt is used; all lines are read before any is
        // handled.
        for (String line : Files.readAllLines(new File(System.getProperty("calls", "example/calls.txt")).toPath())) {
            // The split keeps at most three words, so the third keeps its spaces and JSON
            // arguments may contain them.
            String[] words = line.trim().split(" ", 3);
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            if (words[0].equals("video")) {
                // Video lines are split on every space: the path, then three values parsed as int
                // and one as long.
                String[] video = line.trim().split(" ");
                File file = new File(video[1]);
                // A path with no file yet gets a file of 64 zero bytes.
                if (!file.exists()) Files.write(file.toPath(), new byte[64]);
                // Declared for the path as Dart gives it and for the file that a descriptor reads.
                for (String path : new String[]{video[1], file.getAbsolutePath()}) {
                    MediaDevice.video(DataSource.toDataSource(path), Integer.parseInt(video[2]),
                            Integer.parseInt(video[3]), Integer.parseInt(video[4]), Long.parseLong(video[5]));
                }
            } else if (words[0].equals("service")) {
                service(context, new JSONArray(line.trim().substring("service".length())));
            } else {
                // Only the first JSON value of the third word is read, and a line without a third
                // word sends null; value() then swaps "@PATH" strings for file contents.
                Object arguments = words.length < 3 ? null : value(JSONMethodCodec.INSTANCE.encode(new JSONTokener(words[2]).nextValue()));
                System.out.println(words[1] + " -> " + Reply.call(dart, words[0], words[1], arguments));
            }
        }
        // Runs what is still queued on the main looper, so late events and replies are printed
        // too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void listen(String channel) {
        dart.listen(channel, null, new Events() {
            @Override
            public void success(Object event) {
                System.out.println("event " + channel + ": " + event);
            }
        }, null);
    }

    /** The config's entry 0 is Dart's dispatcher, registered here, which prints each task it gets. */
    void service(Application context, JSONArray config) throws Exception {
        // Entry 0 is replaced by what register returns, so any value the script put there is
        // ignored.
        config.put(0, FlutterCallbackInformation.register("callbackDispatcher", isolate -> {
            // Set before Service.initialized is sent, so tasks sent in answer to it are already
            // received.
            isolate.setMethodCallHandler(BACKGROUND, (call, result) -> {
                System.out.println("Dart received " + call.method + " " + call.arguments);
                result.success(null);
            });
            isolate.invokeMethod(BACKGROUND, "Service.initialized", null, new Reply());
        }));
        FlutterService.setServiceConfig(context, config);
        System.out.println("FlutterService.start -> " + FlutterService.start(context));
        Intent started = shadowOf(context).getNextStartedService();
        // Robolectric only records started services, so the recorded intent is used to create the
        // service and deliver one start command with flags 0 and start id 1; nothing runs if none
        // was started.
        if (started != null) Robolectric.buildService(FlutterService.class, started).create().startCommand(0, 1);
    }

    /** Flutter's JSON codec gives maps and lists; a string "@PATH" becomes that file's bytes. */
    static Object value(Object decoded) throws Exception {
        if (decoded instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            // Recursion converts nested maps and lists at any depth; keys are cast to String.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) decoded).entrySet()) map.put((String) entry.getKey(), value(entry.getValue()));
            return map;
        }
        if (decoded instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) decoded) list.add(value(item));
            return list;
        }
        if (decoded instanceof String && ((String) decoded).startsWith("@")) {
            return Files.readAllBytes(new File(((String) decoded).substring(1)).toPath());
        }
        return decoded;
    }
}
