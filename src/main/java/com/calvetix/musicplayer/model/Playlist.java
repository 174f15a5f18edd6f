package com.calvetix.musicplayer.model;

/**
 * One MediaStore playlist with the number of songs it held when it was read.
 */
public class Playlist {

    private long id;
    private String name;
    private int songCount;
    private long dateAdded;

    public Playlist(long id, String name, int songCount, long dateAdded) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Renames only this object, not the MediaStore playlist.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * There is no setter, so this stays the count at read time even after songs are added or
     * removed.
     */
    public int getSongCount() {
        return songCount;
    }
}
