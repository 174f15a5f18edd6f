package com.calvetix.musicplayer.listener;

/**
 * Receives the adapter position of the row that was tapped.
 */
public interface ItemClickListener {
    /**
     * The position is the row's adapter position when tapped, not when it was bound.
     */
    void onItemClick(int position);
}
