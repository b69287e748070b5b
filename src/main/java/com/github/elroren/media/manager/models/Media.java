/*
 * Holds one image or video record and turns it into a twelve-key map, with mediaType translated to
 * a 0/1 code by convertToDartMediaType. The static toJson maps a list in order, so one unsupported
 * type makes the whole list conversion throw.
 */
package com.github.elroren.media.manager.models;

import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Media {
    public int mediaType;
    public long id;
    public String path;
    public String name;
    public long size;
    public long dateCreate;
    public long dateModify;
    public int width;
    public int height;
    public String mimeType;
    public int orientation;
    public int duration;

    public Media(@MediaType int mediaType, long id, String path, String name, long size, long dateCreate, long dateModify, int width, int height, String mimeType, int orientation, int duration) {
        this.mediaType = mediaType;
        this.id = id;
        this.path = path;
        this.name = name;
        this.size = size;
        this.dateCreate = dateCreate;
        // A zero modify time falls back to the create time: dateCreate 500 with dateModify 0
        // stores 500 for both.
        this.dateModify = dateModify == 0 ? dateCreate : dateModify;
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
        this.orientation = orientation;
        this.duration = duration;
    }

    Map<String, Object> toJson() {
        return new HashMap<String, Object>() {{
            put("mediaType", convertToDartMediaType(mediaType));
            put("id", id);
            put("path", path);
            put("name", name);
            put("size", size);
            put("dateCreate", dateCreate);
            put("dateModify", dateModify);
            put("width", width);
            put("height", height);
            put("mimeType", mimeType);
            put("orientation", orientation);
            put("duration", duration);
        }};
    }

    /**
     * Maps MEDIA_TYPE_IMAGE to 0 and MEDIA_TYPE_VIDEO to 1; any other value throws AssertionError.
     */
    public static int convertToDartMediaType(int mediaType) {
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            return 0;
        } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            return 1;
        } else {
            throw new AssertionError("Not support MediaType: " + mediaType);
        }
    }

    public static List<Map<String, Object>> toJson(List<Media> medias) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (Media media : medias) {
            maps.add(media.toJson());
        }
        return maps;
    }
}
