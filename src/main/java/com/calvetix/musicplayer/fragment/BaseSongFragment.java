/*
 * Forms the base for fragments that show songs, running loading and bulk actions off the main
 * thread. Subclasses fill the shared songs list through querySongs or loadSelectedSongs, and the
 * base class reads that list. LoadTask calls onLoadStart on the main thread, then querySongs in
 * the background, then onSongsLoaded back on the main thread. The play next, add to queue and
 * shuffle callbacks each start an ActionTask with an action code. That task shows a wait dialog,
 * runs loadSelectedSongs in the background, and then hands the resulting songs to performAction.
 */
package com.calvetix.musicplayer.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.util.MediaUtils;
import com.calvetix.musicplayer.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseSongFragment extends Fragment
    implements ActionDialogFragment.ActionListener {

  /**
   * Shared between the background steps of both tasks and the main-thread steps that read it;
   * subclasses fill it.
   */
  List<Song> songs;

  @Override
  public void onPlayNextClicked() {
    new ActionTask(this, 4097)
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public void onAddToQueueClicked() {
    new ActionTask(this, 4098)
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Views are set up before the first LoadTask starts, so onLoadStart and onSongsLoaded can use
    // them.
    initViews(view);
    // Starts each created view with a fresh empty list before loading begins.
    songs = new ArrayList<>();
    new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public void onShuffleClicked() {
    new ActionTask(this, 4105)
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  void loadSongs() {
    // Starts another load without replacing the list; what ends up in songs is up to the
    // subclass's querySongs.
    new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  protected abstract void initViews(View view);

  protected abstract void querySongs();

  protected abstract void loadSelectedSongs();

  protected abstract void onSongsLoaded();

  protected abstract void onLoadStart();

  protected abstract void shuffleSongs();

  // action codes: 4097 play next, 4098 add to queue, 4105 shuffle
  private void performAction(int action) {
    // Each action first checks the list. A null or empty list shows the no-songs toast instead,
    // and an unknown code does nothing. For example, code 4105 with three songs calls
    // shuffleSongs, while 4105 with zero songs shows the toast.
    switch (action) {
      case 4098:
        if (songs == null || songs.isEmpty()) {
          ToastUtils.show(
              getActivity(), getString(R.string.no_have_song), Toast.LENGTH_SHORT);
        } else {
          MediaUtils.addToQueue(getActivity(), songs);
        }
        break;
      case 4097:
        if (songs == null || songs.isEmpty()) {
          ToastUtils.show(
              getActivity(), getString(R.string.no_have_song), Toast.LENGTH_SHORT);
        } else {
          MediaUtils.playNext(getActivity(), songs);
        }
        break;
      case 4105:
        if (songs == null || songs.isEmpty()) {
          ToastUtils.show(
              getActivity(), getString(R.string.no_have_song), Toast.LENGTH_SHORT);
        } else {
          shuffleSongs();
        }
        break;
    }
  }

  /**
   * Holds the fragment weakly so a running task does not keep a destroyed fragment alive; each
   * step skips its work once the fragment is gone, and the action also once it has left its
   * activity.
   */
  private static class ActionTask extends AsyncTask<Void, Void, Void> {

    WeakReference<BaseSongFragment> fragmentRef;
    /**
     * Created only if the fragment still exists in onPreExecute, so it may be null when
     * onPostExecute runs.
     */
    ProgressDialog progressDialog;
    int action;

    ActionTask(final BaseSongFragment instance, final int action) {
      this.action = action;
      fragmentRef = new WeakReference<>(instance);
    }

    @Override
    protected Void doInBackground(final Void... voids) {
      BaseSongFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
      if (fragment != null) {
        fragment.loadSelectedSongs();
      }
      return null;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      BaseSongFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
      if (fragment != null) {
        progressDialog = new ProgressDialog(fragment.getActivity());
        progressDialog.setMessage(fragment.getString(R.string.dialog_waiting));
        progressDialog.show();
      }
    }

    @Override
    protected void onPostExecute(final Void aVoid) {
      // The dialog is closed before the fragment check, so it does not stay on screen once the
      // fragment has gone.
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      BaseSongFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
      if (fragment != null && fragment.isAdded()) {
        fragment.performAction(action);
      }
    }
  }

  /**
   * Unlike ActionTask, this task checks only that the fragment still exists, not that it is still
   * added, before each callback.
   */
  private static class LoadTask extends AsyncTask<Void, Void, Void> {

    WeakReference<BaseSongFragment> fragmentRef;

    LoadTask(final BaseSongFragment instance) {
      fragmentRef = new WeakReference<>(instance);
    }

    @Override
    protected Void doInBackground(final Void... voids) {
      BaseSongFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
      if (fragment != null) {
        fragment.querySongs();
      }
      return null;
    }

    @Override
    protected void onPreExecute() {
      BaseSongFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
      if (fragment != null) {
        fragment.onLoadStart();
      }
    }

    @Override
    protected void onPostExecute(final Void aVoid) {
      // Runs on the main thread after querySongs returns, so subclasses can update views here.
      BaseSongFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
      if (fragment != null) {
        fragment.onSongsLoaded();
      }
    }
  }
}
