// Stand-in for Flutter's embedding (no registry serves it).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
