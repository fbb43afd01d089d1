package com.tortetia.salon.skoda.api.model;

/**
 * A memo card: the drawable name of its face, the pair key and its board position.
 */
public class GameItem {

    private String thumbnail;
    private int key;
    private int id;

    public GameItem(String thumbnail, int key, int id) {
        this.thumbnail = thumbnail;
        this.key = key;
        this.id = id;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getKey() {
        return key;
    }
}
