/*
 * Holds a named album with an id and its media list, and turns albums into nested maps in which
 * "medias" is produced by Media.toJson.
 */
package com.github.elroren.media.manager.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Album {
    public long id;
    public String name;
    public List<Media> medias;

    public Album(long id, String name) {
        this.id = id;
        this.name = name;
        this.medias = new ArrayList<>();
    }

    /**
     * Returns the result of ArrayList.add; duplicates are not checked.
     */
    public boolean add(Media media) {
        return this.medias.add(media);
    }

    Map<String, Object> toJson() {
        return new HashMap<String, Object>() {{
            put("id", id);
            put("name", name);
            put("medias", Media.toJson(medias));
        }};
    }

    /**
     * Keeps input order; an empty list gives an empty list.
     */
    public static List<Map<String, Object>> toJson(List<Album> albums) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (Album album : albums) {
            maps.add(album.toJson());
        }
        return maps;
    }
}
