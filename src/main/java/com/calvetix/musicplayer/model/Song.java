package com.calvetix.musicplayer.model;

/**
 * One audio file from MediaStore. Lists of songs sort by the static sortBy and sortOrder, which
 * callers load from the saved preferences before sorting.
 */
public class Song implements Comparable<Song> {

    /**
     * 0 sorts by title, 1 by date added.
     */
    public static int sortBy = 0;
    /**
     * 0 is ascending, 1 is descending.
     */
    public static int sortOrder = 0;

    private long id;
    private String title;
    private String album;
    private String artist;
    private String path;
    private long albumId;
    private long artistId;
    private long dateAdded;

    public Song(long id, String title, String album, String artist, String path,
                long albumId, long artistId, long dateAdded) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.path = path;
        this.albumId = albumId;
        this.artistId = artistId;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Changing a title can change a song's place in a title sort, so the list has to be sorted
     * again.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getAlbumId() {
        return albumId;
    }

    /**
     * Titles compare without regard to letter case.
     */
    @Override
    public int compareTo(Song other) {
        int result;
        // Any sortBy other than 1 sorts by title.
        if (sortBy == 1) {
            result = Long.compare(dateAdded, other.dateAdded);
        } else {
            // Titles must be non-null for this comparison.
            result = title.compareToIgnoreCase(other.title);
        }
        // Negating is exact here: both comparisons return small values, never Integer.MIN_VALUE.
        return sortOrder == 1 ? -result : result;
    }
}
