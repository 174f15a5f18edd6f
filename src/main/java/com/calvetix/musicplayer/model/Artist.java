/*
 * Holds one artist's id, name, song count and date added, all set in the constructor. There are no
 * setters, and the date added has no getter.
 */
package com.calvetix.musicplayer.model;

/**
 * One artist from MediaStore with the number of tracks it has.
 */
public class Artist {

    private long id;
    private String name;
    private int numberOfSongs;
    private long dateAdded;

    public Artist(long id, String name, int numberOfSongs, long dateAdded) {
        this.id = id;
        this.name = name;
        this.numberOfSongs = numberOfSongs;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfSongs() {
        return numberOfSongs;
    }
}
