/*
 * Lets the user pick a background, either one of sixteen bundled drawables shown in a two-column
 * grid or an image chosen from storage. A bundled pick is written to preferences immediately,
 * applied through MainActivity.applyBackground, and the screen is popped. A chosen image goes
 * through onActivityResult, a choose-effect dialog, and SetBackgroundTask, which loads and saves
 * the image off the main thread and then updates preferences. The visible and backgroundChanged
 * flags link the task to onResume: when a successful task finishes while the fragment is stopped,
 * the background is applied and the screen popped on the next resume.
 */
package com.calvetix.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.adapter.WallpaperAdapter;
import com.calvetix.musicplayer.util.AnalyticsHelper;
import com.calvetix.musicplayer.util.AppUtils;
import com.calvetix.musicplayer.util.MediaFileHelper;
import com.calvetix.musicplayer.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class WallpaperPickerFragment extends Fragment {
    /**
     * visible is true from onResume until onStop. backgroundChanged is set by the task before
     * saving and cleared when the save fails or the screen is popped.
     */
    private boolean visible = false, backgroundChanged = false;
    private List<Integer> wallpaperIds;
    /**
     * Kept so onResume can check whether the last custom-image task has finished.
     */
    private SetBackgroundTask task = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 258 is the request code passed to startActivityForResult below, so only results from
        // that image chooser are handled here.
        if (requestCode == 258 && resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();
            try {
                String imagePath = MediaFileHelper.getPathFromUri(requireContext(), selectedImage);
                // The extension test is case-sensitive; for example, a path ending in .JPG goes to
                // the failure toast.
                if (imagePath != null && (imagePath.endsWith(".jpg") || imagePath.endsWith(".png") || imagePath.endsWith(".jpeg"))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(R.string.choose_effect);
                    // which is the index of the tapped entry in choose_action_blur: index 1 turns
                    // blur on, and any other index runs without it.
                    builder.setItems(R.array.choose_action_blur, (dialog, which) ->
                    {
                        task = new SetBackgroundTask(requireActivity(), which == 1);
                        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it
                        // behind other AsyncTasks on the default serial executor.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedImage);
                    });
                    builder.show();
                } else {
                    ToastUtils.show(requireActivity(), R.string.msg_set_background_fail, Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.show(requireActivity(), R.string.msg_set_background_fail, Toast.LENGTH_SHORT);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_select_picture, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;

        // backgroundChanged is still true here only after a successful task whose onPostExecute
        // skipped popping because visible was false. This completes that change now that the
        // screen is shown again.
        if ((task != null) && (task.getStatus() == AsyncTask.Status.FINISHED) && (backgroundChanged)) {
            ((MainActivity) requireActivity()).applyBackground();
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onStop() {
        // Cleared before super.onStop so a task finishing from here on leaves applying and popping
        // to onResume.
        visible = false;
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // List order fixes the grid position mapping; for example, tapping the third tile stores
        // R.drawable.bg2 and position 2.
        wallpaperIds = new ArrayList<>();
        wallpaperIds.add(R.drawable.bg0);
        wallpaperIds.add(R.drawable.bg1);
        wallpaperIds.add(R.drawable.bg2);
        wallpaperIds.add(R.drawable.bg3);
        wallpaperIds.add(R.drawable.bg4);
        wallpaperIds.add(R.drawable.bg5);
        wallpaperIds.add(R.drawable.bg6);
        wallpaperIds.add(R.drawable.bg7);
        wallpaperIds.add(R.drawable.bg8);
        wallpaperIds.add(R.drawable.bg9);
        wallpaperIds.add(R.drawable.bg10);
        wallpaperIds.add(R.drawable.bg11);
        wallpaperIds.add(R.drawable.bg12);
        wallpaperIds.add(R.drawable.bg13);
        wallpaperIds.add(R.drawable.bg14);
        wallpaperIds.add(R.drawable.bg15);


        RecyclerView recyclerView = view.findViewById(R.id.rv_wallpaper);
        recyclerView.setLayoutManager(new GridLayoutManager(requireActivity(), 2));
        recyclerView.setAdapter(new WallpaperAdapter(requireActivity(), wallpaperIds, position -> {
            // apply() updates the in-memory preferences at once, so reads made after it, including
            // during applyBackground, see the new wallpaper.
            SharedPreferences.Editor editor = AppUtils.getPreferences(requireActivity()).edit();
            editor.putBoolean("pref_use_wallpaper", false);
            editor.putInt("pref_wallpaper", wallpaperIds.get(position));
            editor.putInt("pref_wallpaper_pos", position);
            AnalyticsHelper.logEventWithImagePos("on_clicked_background", position);
            editor.apply();
            ((MainActivity) requireActivity()).applyBackground();
            requireActivity().getSupportFragmentManager().popBackStack();
        }));

        view.findViewById(R.id.btn_create_new).setOnClickListener(v ->
        {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), 258);
        });
    }

    /**
     * An inner, non-static class so it can set the fragment's flags and call requireActivity.
     * Because the constructor shows a dialog, the task has to be created on the main thread, as
     * the dialog callback does.
     */
    @SuppressLint("StaticFieldLeak")
    private class SetBackgroundTask extends AsyncTask<Uri, Void, Boolean> {
        private ProgressDialog progressDialog;
        private Context context;
        private boolean applyBlur;

        SetBackgroundTask(Context context, boolean applyBlur) {
            this.context = context;
            this.applyBlur = applyBlur;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.dialog_waiting));
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            // params[0] is the single Uri passed to executeOnExecutor; its path is resolved again
            // on the background thread.
            String imagePath = MediaFileHelper.getPathFromUri(context, params[0]);
            try {
                // Set before the save so a pending change is visible to onResume; onPostExecute
                // resets it if the save throws.
                backgroundChanged = true;
                // The image from loadBackgroundImage, with applyBlur passed through, goes to
                // saveBackgroundImage. An exception from either call makes the result false.
                AppUtils.saveBackgroundImage(context, AppUtils.loadBackgroundImage(context, imagePath, applyBlur));
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread after doInBackground; the progress dialog is dismissed
            // whatever the outcome.
            progressDialog.dismiss();
            if (success) {
                // A custom image stores 0 for both pref_wallpaper and pref_wallpaper_pos, unlike
                // the grid path. apply() follows each putInt on the same editor, so
                // pref_use_wallpaper is written with the first apply.
                SharedPreferences.Editor editor = AppUtils.getPreferences(context).edit();
                editor.putBoolean("pref_use_wallpaper", false);
                editor.putInt("pref_wallpaper", 0).apply();
                editor.putInt("pref_wallpaper_pos", 0).apply();

                // When the fragment is stopped, applying waits for onResume, which sees
                // backgroundChanged still true.
                if (visible) {
                    ((MainActivity) requireActivity()).applyBackground();
                }
            } else {
                // The task's own context, since this fragment may have left its activity by now
                ToastUtils.show(context, R.string.msg_set_background_fail, Toast.LENGTH_SHORT);
                backgroundChanged = false;
            }

            // The screen is popped only while visible, after success or failure alike; otherwise
            // backgroundChanged keeps its value for onResume.
            if (visible) {
                requireActivity().getSupportFragmentManager().popBackStack();
                backgroundChanged = false;
            }
        }
    }
}
