/*
 * Builds a screen for picking a background, with a back arrow and two tabs, picture and color.
 * Each tab is a child fragment paged by a ViewPager. The back arrow pops the activity's fragment
 * back stack and then asks the host activity to show an interstitial ad, so the host must be a
 * MainActivity or the cast fails.
 */
package com.calvetix.musicplayer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.activity.MainActivity;

public class ChangeBackgroundFragment extends Fragment {

  @Nullable
  @Override
  public View onCreateView(
      final LayoutInflater inflater,
      @Nullable final ViewGroup container,
      @Nullable final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_change_background, container, false);
  }

  @Override
  public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Toolbar toolbar = view.findViewById(R.id.toolbar);
    toolbar.setTitle("");
    toolbar.setNavigationIcon(R.drawable.ic_back);
    toolbar.setNavigationOnClickListener(
        v -> {
          requireActivity().getSupportFragmentManager().popBackStack();
          ((MainActivity) requireActivity()).showInterstitialAd();
        });

    TabLayout tabLayout = view.findViewById(R.id.tab_layout);
    ViewPager pager = view.findViewById(R.id.view_pager);
    // Uses the child fragment manager because the page fragments live inside this fragment, not
    // directly in the activity.
    pager.setAdapter(new BackgroundPagerAdapter(getChildFragmentManager()));
    // Tab labels come from getPageTitle, and tapping a tab moves the pager.
    tabLayout.setupWithViewPager(pager);
  }

  private class BackgroundPagerAdapter extends FragmentPagerAdapter {

    /**
     * Page positions and count. getCount returns PAGE_COUNT, so the pager asks only for positions
     * 0 and 1, the two named cases.
     */
    static final int PAGE_PICTURE = 0, PAGE_COLOR = 1, PAGE_COUNT = 2;

    BackgroundPagerAdapter(final FragmentManager fm) {
      super(fm);
    }

    // page title
    @Override
    public CharSequence getPageTitle(final int position) {
      switch (position) {
        case PAGE_PICTURE:
          return getString(R.string.picture);
        case PAGE_COLOR:
          return getString(R.string.color);
        default:
          return null;
      }
    }

    // page fragment
    @NonNull
    @Override
    public Fragment getItem(final int position) {
      // Makes a new page fragment for each position requested; the adapter then keeps it through
      // the child fragment manager.
      switch (position) {
        case PAGE_PICTURE:
          return new WallpaperPickerFragment();
        case PAGE_COLOR:
          return new ColorSelectFragment();
        default:
          return null;
      }
    }

    // page count
    @Override
    public int getCount() {
      return PAGE_COUNT;
    }
  }
}
