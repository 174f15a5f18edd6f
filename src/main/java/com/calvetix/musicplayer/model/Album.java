package com.calvetix.musicplayer.model;

/**
 * One album from MediaStore. albumArt is the path of its cover image, or null when it has none.
 */
public class Album {

    private long id;
    private String name;
    private String artist;
    private String albumArt;
    private int numberOfSongs;
    private long dateAdded;

    public Album(long id, String name, String artist, String albumArt, int numberOfSongs, long dateAdded) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.albumArt = albumArt;
        this.numberOfSongs = numberOfSongs;
        this.dateAdded = dateAdded;
    }

    /**
     * The MediaStore album id. AlbumAdapter passes it to MediaUtils.getAlbumArtUri to load the
     * cover.
     */
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }
}
