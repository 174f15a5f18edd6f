/*
 * Builds an action menu dialog for a song list or playlist and reports the chosen action to an
 * ActionListener. The flag that marks a playlist travels in the arguments bundle and is read back
 * in onCreate, which runs before onCreateDialog. onCreateDialog uses that flag to decide which
 * buttons to show. The listener is set straight on the instance by either factory. Every click on
 * a shown button goes through one shared onClick, which forwards it and then closes the dialog.
 */
package com.calvetix.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.korima.mp3player.musicplayer.R;

public class ActionDialogFragment extends DialogFragment implements View.OnClickListener {

   /**
    * Key for the arguments bundle entry that newInstance writes and onCreate reads.
    */
   private static final String ARG_IS_PLAYLIST = "isPlaylist";

   private ActionListener listener;
   private boolean isPlaylist = false;

   /**
    * Stores the flag in the arguments so onCreate can restore it into the field, while the
    * listener is kept only in the field.
    */
   public static ActionDialogFragment newInstance(boolean isPlaylist, ActionListener listener) {

      Bundle args = new Bundle();
      args.putBoolean(ARG_IS_PLAYLIST, isPlaylist);
      ActionDialogFragment dialogFragment = new ActionDialogFragment();
      dialogFragment.setArguments(args);
      dialogFragment.listener = listener;
      return dialogFragment;
   }

   /**
    * Sets no arguments, so isPlaylist keeps its default false and the rename and delete buttons
    * are hidden.
    */
   public static ActionDialogFragment newInstance(ActionListener listener) {

      ActionDialogFragment dialogFragment = new ActionDialogFragment();
      dialogFragment.listener = listener;
      return dialogFragment;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Swaps in the custom enter and exit animation by changing the window's layout attributes,
      // and only when the dialog has a window.
      if (getDialog().getWindow() != null) {
         WindowManager.LayoutParams attrs = getDialog().getWindow()
             .getAttributes();
         attrs.windowAnimations = R.style.DialogAnimation;
      }
   }

   @NonNull
   @Override
   public Dialog onCreateDialog(final Bundle savedInstanceState) {

      LayoutInflater inflater = requireActivity().getLayoutInflater();
      @SuppressLint("InflateParams")
      View root = inflater.inflate(R.layout.dialog_choose_action_2, null);
      root.findViewById(R.id.btn_shuffle).setOnClickListener(this);
      root.findViewById(R.id.btn_play_next).setOnClickListener(this);
      root.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);

      // Rename and delete are offered only for playlists; otherwise both are removed from the
      // layout with GONE.
      if (isPlaylist) {

         // Rename stays wired only up to API level Q. For example, at SDK_INT 29 the button gets
         // the click listener, while at 30 or higher it is hidden.
         if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            root.findViewById(R.id.btn_rename).setVisibility(View.GONE);
         } else {
            root.findViewById(R.id.btn_rename).setOnClickListener(this);
         }

         root.findViewById(R.id.btn_delete).setOnClickListener(this);
      } else {
         root.findViewById(R.id.btn_rename).setVisibility(View.GONE);
         root.findViewById(R.id.btn_delete).setVisibility(View.GONE);
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
      // Passing a null listener leaves the Cancel button to do only its default job of closing the
      // dialog.
      builder.setNegativeButton(R.string.dialog_btn_cancel, null);
      builder.setView(root);
      return builder.create();
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (getArguments() != null) {
         isPlaylist = getArguments().getBoolean(ARG_IS_PLAYLIST);
      }
   }

   @Override
   public void onClick(final View v) {

      // With no listener the click is ignored and the dialog stays open, because dismiss below is
      // skipped.
      if (listener == null) {
         return;
      }
      // An id that matches no case forwards nothing but still reaches dismiss.
      switch (v.getId()) {

         case R.id.btn_rename:
            listener.onRenameClicked();
            break;
         case R.id.btn_play_next:
            listener.onPlayNextClicked();
            break;
         case R.id.btn_add_to_queue:
            listener.onAddToQueueClicked();
            break;
         case R.id.btn_shuffle:
            listener.onShuffleClicked();
            break;
         case R.id.btn_delete:
            listener.onDeleteClicked();
            break;
      }
      dismiss();
   }

   public interface ActionListener {

      void onRenameClicked();

      void onPlayNextClicked();

      void onDeleteClicked();

      void onAddToQueueClicked();

      void onShuffleClicked();
   }

}
