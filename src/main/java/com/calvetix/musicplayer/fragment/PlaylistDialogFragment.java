/*
 * Builds a dialog that lets the user put one song, identified by its id, into a playlist. The
 * dialog either picks an existing playlist from a list or takes a new name through an input
 * dialog. The song id travels in the arguments and is read in onCreate, while the listener is set
 * straight on the instance. onCreateDialog loads all playlists into a field. The row click handler
 * and onPlaylistNameEntered both read that field, and both report through PlaylistListener.
 */
package com.calvetix.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.adapter.PlaylistAdapter;
import com.calvetix.musicplayer.model.Playlist;
import com.calvetix.musicplayer.util.DialogUtils;
import com.calvetix.musicplayer.util.MediaUtils;

import java.util.List;

public class PlaylistDialogFragment extends DialogFragment {

   private long songId;
   private PlaylistDialogFragment.PlaylistListener listener;
   private List<Playlist> playlists;

   public static PlaylistDialogFragment newInstance(long songId,
         PlaylistListener listener) {

      PlaylistDialogFragment dialogFragment = new PlaylistDialogFragment();
      Bundle args = new Bundle();
      args.putLong("song_id", songId);
      dialogFragment.setArguments(args);
      dialogFragment.listener = listener;
      return dialogFragment;
   }

   /**
    * Matches the typed name against the loaded playlists, ignoring case, and stops at the first
    * match. For example, typing "rock" when "Rock" exists calls onAddToPlaylist with that
    * playlist's id and the typed name. A name with no match calls onCreatePlaylist instead.
    * Nothing is reported when the listener is null.
    */
   private void onPlaylistNameEntered(String playlistName) {

      for (Playlist playlist : playlists) {
         if (playlistName.equalsIgnoreCase(playlist.getName())) {
            if (listener != null) {
               listener.onAddToPlaylist(playlist.getId(),
                   playlistName, songId);
            }
            return;
         }
      }
      if (listener != null) {
         listener.onCreatePlaylist(playlistName, songId);
      }
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      if (getDialog().getWindow() != null) {
         WindowManager.LayoutParams attrs = getDialog().getWindow()
             .getAttributes();
         attrs.windowAnimations = R.style.DialogAnimation;
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Depends on newInstance having set the arguments; the id is kept in a field for both
      // callbacks.
      songId = getArguments().getLong("song_id");
   }

   @NonNull
   @Override
   public Dialog onCreateDialog(final Bundle savedInstanceState) {

      @SuppressLint("InflateParams")
      View view = requireActivity().getLayoutInflater().inflate(
          R.layout.dialog_choose_playlist, null);
      RecyclerView playlistRecyclerView = view.findViewById(R.id.rv_playlist);
      playlistRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
      // Loads the playlists when the dialog is built, on the main thread, and keeps them for later
      // name matching.
      playlists = MediaUtils.getAllPlaylists(getActivity());

      playlistRecyclerView.setAdapter(new PlaylistAdapter(getActivity(), playlists,
            2, position -> {
         if (listener != null) {
            // Tapping a row passes that playlist's name and the song id to onCreatePlaylist, then
            // closes the dialog.
            listener.onCreatePlaylist(playlists.get(position).getName(),
                songId);
         }
         dismiss();
      }));

      view.findViewById(R.id.create_new).setOnClickListener(v -> {
         DialogUtils.showInputDialog(getActivity(),
             getString(R.string.create_new),
            getString(R.string.msg_playlist_name_empty),
            this::onPlaylistNameEntered);
         // This dialog closes at once; the input dialog's callback still reaches
         // onPlaylistNameEntered through this fragment's fields.
         dismiss();
      });

      AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
      // Cancel has no listener of its own, so it only closes the dialog.
      builder.setNegativeButton(R.string.dialog_btn_cancel, null);
      builder.setView(view);
      return builder.create();
   }

   /**
    * Receives the song id in both callbacks; onAddToPlaylist also gets the id of the matched
    * existing playlist.
    */
   public interface PlaylistListener {

      void onAddToPlaylist(long playlistId, String playlistName, long songId);

      void onCreatePlaylist(String playlistName, long songId);
   }

}
