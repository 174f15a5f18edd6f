/*
 * Offers a menu of actions for one song in a dialog, forwards the chosen action to a
 * ChooseActionListener, and closes itself after any tap. The factories store the flags in the
 * argument bundle and onCreate reads them back. onCreateDialog then hides the queue buttons when
 * inQueue is set, and the rename and delete buttons when inActivity is set. The listener lives
 * only in a field set by the factory.
 */
package com.calvetix.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.korima.mp3player.musicplayer.R;

public class ChooseActionDialog extends DialogFragment implements View.OnClickListener {

	private static final String KEY_IN_QUEUE = "song_in_queue";
	private static final String KEY_IN_ACTIVITY = "song_in_activity";

	/**
	 * This overload leaves KEY_IN_ACTIVITY out of the bundle, so onCreate reads it as false and
	 * rename and delete stay visible.
	 */
	public static ChooseActionDialog newInstance(String title, boolean inQueue, ChooseActionListener listener) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putBoolean(KEY_IN_QUEUE, inQueue);
		ChooseActionDialog dialog = new ChooseActionDialog();
		dialog.setArguments(bundle);
		// The listener is not part of the arguments, so a dialog the framework recreates from its
		// bundle has a null listener, and taps then only dismiss it.
		dialog.listener = listener;
		return dialog;
	}

	public static ChooseActionDialog newInstance(String title, boolean inQueue, boolean inActivity, ChooseActionListener listener) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putBoolean(KEY_IN_QUEUE, inQueue);
		bundle.putBoolean(KEY_IN_ACTIVITY, inActivity);
		ChooseActionDialog dialog = new ChooseActionDialog();
		dialog.setArguments(bundle);
		dialog.listener = listener;
		return dialog;
	}

	private String title;
	private boolean inQueue;
	private boolean inActivity;
	private ChooseActionListener listener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Applies the DialogAnimation style to the dialog window once the window exists.
		if (getDialog().getWindow() != null) {
			getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		}
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			switch (v.getId()) {
				case R.id.btn_play_next:
					listener.onPlayNext();
					break;
				case R.id.btn_add_to_queue:
					listener.onAddToQueue();
					break;
				case R.id.btn_add_to_playlist:
					listener.onAddToPlaylist();
					break;
				case R.id.btn_set_as_ringtone:
					listener.onSetAsRingtone();
					break;
				case R.id.btn_send:
					listener.onSend();
					break;
				case R.id.btn_details:
					listener.onDetails();
					break;
				case R.id.btn_rename:
					listener.onRename();
					break;
				case R.id.btn_delete:
					listener.onDelete();
					break;
				case R.id.btn_cut:
					listener.onCut();

					break;
			}
		}

		dismiss();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is expected to be non-null, so the dialog must be built through a
		// newInstance factory. A missing flag reads as false.
		title = getArguments().getString("title");
		inQueue = getArguments().getBoolean(KEY_IN_QUEUE);
		inActivity = getArguments().getBoolean(KEY_IN_ACTIVITY);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View layout = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choose_action, null);
		// Hidden buttons still get the click listener below, but cannot be tapped while GONE.
		if (inQueue) {
			layout.findViewById(R.id.btn_play_next).setVisibility(View.GONE);
			layout.findViewById(R.id.btn_add_to_queue).setVisibility(View.GONE);
		}
		if (inActivity) {
			layout.findViewById(R.id.btn_rename).setVisibility(View.GONE);
			layout.findViewById(R.id.btn_delete).setVisibility(View.GONE);
		}
		layout.findViewById(R.id.btn_play_next).setOnClickListener(this);
		layout.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);
		layout.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
		layout.findViewById(R.id.btn_set_as_ringtone).setOnClickListener(this);
		layout.findViewById(R.id.btn_send).setOnClickListener(this);
		layout.findViewById(R.id.btn_details).setOnClickListener(this);
		layout.findViewById(R.id.btn_rename).setOnClickListener(this);
		layout.findViewById(R.id.btn_delete).setOnClickListener(this);
		layout.findViewById(R.id.btn_cut).setOnClickListener(this);

		// The cancel button has no listener of its own; AlertDialog closes the dialog when it is
		// pressed.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
		alertDialog.setNegativeButton(R.string.dialog_btn_cancel, null);
		alertDialog.setView(layout);
		return alertDialog.create();
	}

	/**
	 * One callback per button in dialog_choose_action, chosen in onClick by view id.
	 */
	public interface ChooseActionListener {
		void onPlayNext();

		void onAddToQueue();

		void onAddToPlaylist();

		void onSetAsRingtone();

		void onSend();

		void onDetails();

		void onRename();

		void onDelete();

		void onCut();
	}
}
