package com.calvetix.musicplayer.model;

/**
 * An item that can be placed in the play queue and is told apart by its MediaStore id.
 */
public interface PlaylistBase {

    long getId();
}
