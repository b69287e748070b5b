// Stand-in for Flutter's embedding (no registry serves it): runs a registered Dart callback, played
// by the Java code that was registered for its handle, with this engine's Dart side.
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;

import io.flutter.view.FlutterCallbackInformation;

public class DartExecutor extends DartMessenger {

    public void executeDartCallback(DartCallback dartCallback) {
        dartCallback.callbackHandle.entrypoint.accept(this);
    }

    public static class DartCallback {
        public final AssetManager androidAssetManager;
        public final String pathToBundle;
        public final FlutterCallbackInformation callbackHandle;

        public DartCallback(AssetManager androidAssetManager, String pathToBundle, FlutterCallbackInformation callbackHandle) {
            this.androidAssetManager = androidAssetManager;
            this.pathToBundle = pathToBundle;
            this.callbackHandle = callbackHandle;
        }
    }
}
