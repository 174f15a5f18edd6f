/*
 * Shows the shared playback song list and carries out actions on single songs. setupList points
 * songs at PlaybackState.songs, so this fragment, its adapter and the playback state all use one
 * list object, and deletes and renames made here also reach playback. The adapter's index callback
 * plays a song through playSong. Its OnSongClickListener stores the row in position and opens
 * ChooseActionDialog, whose callbacks (rename, delete, ringtone, details, playlist, share, cut)
 * act on songs.get(position). File changes are also written to the media store and passed to
 * MainActivity through updateSong.
 */
package com.calvetix.musicplayer.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.adapter.SongAdapter;
import com.calvetix.musicplayer.controller.PlaybackController;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.service.PlaybackService;
import com.calvetix.musicplayer.util.AppUtils;
import com.calvetix.musicplayer.util.DialogUtils;
import com.calvetix.musicplayer.util.MediaUtils;
import com.calvetix.musicplayer.util.PlaybackState;
import com.calvetix.musicplayer.util.ToastUtils;
import com.calvetix.ringdroid.RingdroidEditActivity;

import java.io.File;
import java.util.List;

public class SongListFragment2 extends Fragment implements ChooseActionDialog.ChooseActionListener, PlaylistDialogFragment.PlaylistListener {

    private List<Song> songs;
    private SongAdapter songAdapter;
    /**
     * Row that last opened the action dialog, 0 until then; every ChooseActionDialog callback and
     * the ringtone permission result read it.
     */
    private int position = 0;

    private void setupList(View view) {
        // This is the PlaybackState list object itself, not a copy, so removals in deleteSong
        // change both.
        songs = PlaybackState.songs;
        songAdapter = new SongAdapter(requireActivity(), songs, index -> {
            playSong(index);
        });
        songAdapter.setOnSongClickListener(new SongAdapter.OnSongClickListener() {
            @Override
            public void onSongClick(int position) {
                SongListFragment2.this.position = position;
                ChooseActionDialog.newInstance(songs.get(position).getTitle(), true, SongListFragment2.this)
                        .show(requireActivity().getSupportFragmentManager(), null);
            }
        });

        RecyclerView rvListSongs = view.findViewById(R.id.rv_list_songs);
        rvListSongs.setLayoutManager(new LinearLayoutManager(requireActivity()));
        rvListSongs.setAdapter(songAdapter);
    }

    /**
     * For the current song, it only resumes if paused, or shows a toast if the service flagged a
     * playback error. For any other song, it sets isPaused, currentIndex and currentSongId in
     * PlaybackState before calling PlaybackController.play.
     */
    private void playSong(int index) {
        if((!PlaybackState.songs.isEmpty() &&
                (index < 0 || index > PlaybackState.songs.size()))) return;

        // The tapped song is already loaded when it is the current song.
        if(songs.get(index).getId() == PlaybackState.currentSongId) {
            // A failed load of the current song is reported instead of being played again.
            if(PlaybackService.playbackError) {
                ToastUtils.show(requireContext(), R.string.cannot_play_song, Toast.LENGTH_SHORT);
                return;
            }
            if(PlaybackState.isPaused) {
                PlaybackController.play(requireActivity());
            }
        } else {
            PlaybackState.isPaused = false;
            PlaybackState.currentIndex = index;
            PlaybackState.currentSongId = songs.get(index).getId();
            PlaybackController.play(requireActivity());
        }
    }

    private void deleteSong(Song song) {
        // Deletes the file first; the media store, shared list and activity are updated only if
        // File.delete returns true. A missing file and a failed delete both show the same failure
        // toast.
        File file = new File(song.getPath());
        if (file.exists()) {
            if (file.delete()) {
                AppUtils.deleteFromMediaStore(requireContext(), song.getId());
                for (int i = 0; i < PlaybackState.songs.size(); i++) {
                    if (song.getId() == PlaybackState.songs.get(i).getId()) {
                        // Integer.valueOf makes this a remove by value, not by position: it drops
                        // the entry equal to the last index before the list shrinks, e.g. with 5
                        // songs it removes the value 4.
                        PlaybackState.shuffleOrder.remove(Integer.valueOf(PlaybackState.songs.size() - 1));
                        PlaybackState.songs.remove(song);
                        // Deleting a song before the current one moves the current index down one
                        // place. For example, deleting index 1 while currentIndex is 4 gives 3,
                        // while deleting a later song leaves it unchanged.
                        if (i < PlaybackState.currentIndex) {
                            PlaybackState.currentIndex--;
                        }
                        break;
                    }
                }
                ((MainActivity) requireActivity()).updateSong(song, true);
                songAdapter.notifyDataSetChanged();
                ToastUtils.show(requireActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
            } else {
                ToastUtils.show(requireActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
            }
        } else {
            ToastUtils.show(requireActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }

    private void confirmDelete(Song song) {
        // The playing song is refused before any dialog appears.
        if(PlaybackState.currentSongId == song.getId()) {
            ToastUtils.show(requireActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
            return;
        }
        DialogUtils.showConfirmDialog(requireActivity(),
                getString(R.string.delete), getString(R.string.msg_confirm_delete_song), () -> deleteSong(song));
    }

    private void renameSong(Song song) {
        DialogUtils.showInputDialog(requireActivity(), getString(R.string.rename),
                getString(R.string.msg_song_title_empty),
                newName -> {
                    String oldPath = song.getPath();
                    // Keeps the dot and extension and the directory; e.g. "/music/a.mp3" renamed
                    // to "b" becomes "/music/b.mp3".
                    String extension = oldPath.substring(oldPath.lastIndexOf("."));
                    String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + newName + extension;
                    File oldFile = new File(oldPath);
                    File newFile = new File(newPath);
                    // An existing file at the target path stops the rename, so no file is
                    // overwritten.
                    if (newFile.exists()) {
                        ToastUtils.show(getActivity(), R.string.song_available_in_playlist, Toast.LENGTH_SHORT);
                    } else {
                        if (oldFile.renameTo(newFile)) {
                            song.setTitle(newName);
                            song.setPath(newPath);
                            // Only the row that opened the dialog is redrawn.
                            songAdapter.notifyItemChanged(position);
                            AppUtils.updateSongInMediaStore(requireContext(), song, extension);
                            // Finds the shared entry by id and stores the updated song object
                            // there.
                            for (int i = 0; i < PlaybackState.songs.size(); i++) {
                                if (song.getId() == PlaybackState.songs.get(i).getId()) {
                                    PlaybackState.songs.set(i, song);
                                    break;
                                }
                            }
                            ((MainActivity) requireActivity()).updateSong(song, false);
                            ToastUtils.show(requireActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
                            return;
                        } else {
                            ToastUtils.show(requireActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                        }
                    }
                });
    }

    public static SongListFragment2 newInstance() {
        return new SongListFragment2();
    }

    @Override
    public void onRename() {
        Song song = songs.get(position);
        // Like delete, renaming the playing song is refused.
        if(song.getId() == PlaybackState.currentSongId) {
            ToastUtils.show(requireContext(), R.string.msg_rename_playing_song, Toast.LENGTH_SHORT);
            return;
        }
        renameSong(song);
    }

    @Override
    public void onDelete() {
        confirmDelete(songs.get(position));
    }

    @Override
    public void onSetAsRingtone() {
        // Setting a ringtone needs the WRITE_SETTINGS permission on API 23+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(requireActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    requireActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.title_need_permissions);
            builder.setMessage(R.string.msg_need_write_setting_permission);
            builder.setPositiveButton(R.string.goto_settings, (d, which) -> {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + requireActivity().getPackageName()));
                // Request code 259 ties this launch to the check in onActivityResult.
                startActivityForResult(intent, 259);
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            AppUtils.setAsRingtone(requireActivity(), songs.get(position));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from settings, the permission is checked again. The ringtone is set only if
        // access was granted and position still lies inside the list; otherwise, on API 23+, a
        // denial toast is shown.
        if (requestCode == 259) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(requireActivity())) {
                    if (position >= 0 && position < songs.size()) {
                        AppUtils.setAsRingtone(requireActivity(), songs.get(position));
                    }
                } else {
                    Toast.makeText(requireActivity(), getResources().getString(R.string.write_settings_permission_denied), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onPlayNext() {

    }

    @Override
    public void onAddToQueue() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics_trans, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is built only once the view exists, so the adapter and songs stay null before
        // this point.
        setupList(view);
    }

    @Override
    public void onDetails() {
        Song song = songs.get(position);
        // Artist, album and path are joined into one message, and the title is used as the dialog
        // title.
        String detail = String.format("Artist: %s\nAlbum: %s\nPath: %s",
                song.getArtist(), song.getAlbum(), song.getPath());
        DialogUtils.showMessageDialog(requireActivity(), song.getTitle(), detail, null);
    }

    @Override
    public void onAddToPlaylist() {
        PlaylistDialogFragment playlistDialog = PlaylistDialogFragment.newInstance(songs.get(position).getId(),
                SongListFragment2.this);
        playlistDialog.show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onSend() {
        AppUtils.shareSong(requireActivity(), songs.get(position).getPath());
    }

    @Override
    public void onCut() {
        // Pauses playback before opening the editor, but only if it is not already paused.
        if(!PlaybackState.isPaused) {
            PlaybackController.pause(requireActivity());
        }
        String path = songs.get(position).getPath();
        // If building or starting the editor throws, the error is printed, execution never reaches
        // the ad call, and the fragment stays as it was.
        try {
            Intent intent = new Intent(requireActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            // The editor receives the file path under "file_name" and the flag
            // "was_get_content_intent" set to false.
            intent.putExtra("file_name", path);
            startActivityForResult(intent, 1);
            ((MainActivity) requireActivity()).showInterstitialAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reloadSongs() {
        songAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike reloadSongs and notifyListChanged, this checks for null, so it can be called before
     * setupList has created the adapter.
     */
    void refreshAdapter() {
        if(songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws the playing mark on the first row whose id matches the current song; nothing happens
     * if there is no match.
     */
    void highlightPlayingIfFound() {
        // Stops at the first matching id, so a song listed twice marks only its first row.
        for(int i = 0; i < songs.size(); i++) {
            if(songs.get(i).getId() == PlaybackState.currentSongId) {
                songAdapter.notifyPlayingChanged(i);
                return;
            }
        }
    }

    public void notifyListChanged() {
        songAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAddToPlaylist(long playlistId, String playlistName, long songId) {
        // After the user confirms, the playlist is emptied and then only this song is added,
        // replacing its contents; declining leaves the playlist unchanged.
        DialogUtils.showConfirmDialog(requireActivity(), getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite), () -> {
                    MediaUtils.clearPlaylist(requireActivity(), playlistId);
                    MediaUtils.addToPlaylist(requireActivity(), playlistName, songId);
                });
    }

    @Override
    public void onCreatePlaylist(String name, long songId) {
        // MainActivity is told about the change once the song has been added.
        MediaUtils.addToPlaylist(requireActivity(), name, songId);
        ((MainActivity) requireActivity()).onPlaylistsChanged();
    }
}
