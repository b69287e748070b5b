package com.github.elroren.media.manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import com.github.elroren.testing.Reply;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PropertiesTest {
    @Test
    public void memoryImageProperties() {
        Context context = RuntimeEnvironment.getApplication();
        DartMessenger dart = new DartMessenger();
        new MediaManagerPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, dart, null));
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        Map<String, Object> args = new HashMap<>();
        args.put("mediaType", 0);
        args.put("bytes", out.toByteArray());
        Map<?, ?> props = (Map<?, ?>) Reply.call(dart, "elroren.github.com/media_manager", "getMemoryMediaProperties", args).value();
        assertEquals(40, props.get("width"));
        assertEquals(30, props.get("height"));
    }
}
