/*
 * Pairs a file path with a dirty flag and exposes both as a two-key map under "path" and
 * "isDirty".
 */
package com.github.elroren.media.manager.models;

import java.util.HashMap;
import java.util.Map;

public class MediaFile {
    String path;
    boolean isDirty;

    public MediaFile(String path, boolean isDirty) {
        this.path = path;
        this.isDirty = isDirty;
    }

    public Map<String, Object> toJson() {
        return new HashMap<String, Object>() {{
            put("path", path);
            put("isDirty", isDirty);
        }};
    }
}
