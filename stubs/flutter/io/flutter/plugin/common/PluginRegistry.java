// Stand-in for Flutter's embedding (no registry serves it): the old embedding's registrar.
package io.flutter.plugin.common;

import android.app.Activity;

public interface PluginRegistry {
    @Deprecated
    interface Registrar {
        Activity activity();

        BinaryMessenger messenger();
    }
}
