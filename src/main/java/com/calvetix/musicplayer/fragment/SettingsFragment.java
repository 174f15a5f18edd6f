/*
 * Settings screen with a back toolbar and three tappable rows. Change background opens
 * ChangeBackgroundFragment on the back stack, about shows the installed version name in a message
 * dialog, and feedback hands off to AppUtils.sendEmail. Preferences are loaded in onCreate, before
 * onViewCreated runs clearLockScreenPref and logs the screen event. The setupData and setupLayout
 * calls in onViewCreated have empty bodies.
 */
package com.calvetix.musicplayer.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.util.AnalyticsHelper;
import com.calvetix.musicplayer.util.AppUtils;
import com.calvetix.musicplayer.util.DialogUtils;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    private static final int REQUEST_CODE = 1123;
    /**
     * Assigned in onCreate, which runs before onViewCreated reads it in clearLockScreenPref.
     */
    private SharedPreferences prefs;

    /**
     * Writes false to pref_enable_lock_screen only when pref_cancel_enable_lock_screen is true;
     * otherwise neither preference changes.
     */
    private void clearLockScreenPref(View view) {
        if (prefs.getBoolean("pref_cancel_enable_lock_screen", false)) {
            prefs.edit().putBoolean("pref_enable_lock_screen", false).apply();
        }
    }

    private void setupToolbar(View rootView) {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());
    }

    private void setupClickListeners(View rootView) {
        // All three rows share this fragment as their listener, and onClick tells them apart by
        // view id.
        rootView.findViewById(R.id.change_background).setOnClickListener(this);
        rootView.findViewById(R.id.feedback).setOnClickListener(this);
        rootView.findViewById(R.id.about).setOnClickListener(this);
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // A view id not listed in the switch falls through without any action.
        switch (v.getId()) {
            case R.id.change_background:
                requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, new ChangeBackgroundFragment()).addToBackStack(null).commit();
                break;

            case R.id.about:
                try {
                    // The message is the msg_about text, ": ", and the versionName read from this
                    // app's PackageInfo.
                    String version = getString(R.string.msg_about) + ": " +
                            requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
                    DialogUtils.showMessageDialog(getActivity(), getString(R.string.menu_about), version, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.feedback:
                AppUtils.sendEmail(requireActivity(), getString(R.string.app_name), "contact@mail.example");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is attached to its activity by onCreate, so getActivity() returns it here.
        prefs = AppUtils.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar and click listeners are wired before the lock-screen preference check, and
        // the analytics event is logged last.
        setupToolbar(view);
        setupClickListeners(view);
        setupData();
        setupLayout();
        clearLockScreenPref(view);
        AnalyticsHelper.logEvent("on_screen_settings");
    }

    private void setupReceivers() {
    }

    private void setupObservers() {
    }

    private void setupData() {
    }

    private void setupLayout() {
    }
}
