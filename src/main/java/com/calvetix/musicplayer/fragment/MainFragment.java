/*
 * Hosts the library tabs in a ViewPager whose child-fragment pages are songs, artists, albums,
 * playlists, favorites and history. A toolbar opens the drawer or a search screen. The public
 * refresh and update methods look up live pages by the tag FragmentPagerAdapter gives them and
 * forward to that page's own method; pages not yet created come back null and are skipped. Work
 * that follows the current page also reaches the neighboring song-list page, so favorites and
 * history stay in step. The drawer is unlocked while this fragment is resumed and locked closed
 * once it stops.
 */
package com.calvetix.musicplayer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.util.AnalyticsHelper;

/**
 * Shows the library pages in a {@link TabLayout}, backed by {@link MainPagerAdapter}.
 */
public class MainFragment extends Fragment {

    /**
     * Set only when the host is a MainActivity. Every use checks for null, so any other host just
     * skips the drawer calls.
     */
    private MainActivity activity = null;
    /**
     * Assigned in setupTabs from onViewCreated, so methods that read the current page must run
     * after the view exists.
     */
    private ViewPager viewPager;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * The search item opens SearchFragment over the whole content area; other menu items go to the
     * page now shown when it is a SongListFragment.
     */
    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setNavigationIcon(R.drawable.ic_nav);
        toolbar.setNavigationOnClickListener(v -> {
            if (activity != null)
                activity.openDrawer();
        });

        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(item -> {
                    if (item.getItemId() == R.id.action_search) {
                        showFragment(SearchFragment.newInstance());
                        return true;
                    }

                    Fragment page = getFragment(viewPager.getCurrentItem());
                    // Returns false, leaving the item unhandled, when the current page is not a
                    // SongListFragment or has not been created.
                    return page instanceof SongListFragment && ((SongListFragment) page).onMenuItemClick(item);
                }
        );
    }

    private void setupTabs(View view) {
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);

        viewPager = view.findViewById(R.id.view_pager);
        // The child fragment manager owns the pages, which is why getFragment searches that
        // manager.
        viewPager.setAdapter(new MainPagerAdapter(getChildFragmentManager()));

        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null)
            activity.setDrawerLock(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onStop() {
        // The lock is applied on stop, so a screen that replaces this fragment, such as search,
        // gets a drawer that stays closed.
        if (activity != null)
            activity.setDrawerLock(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar(view);
        setupTabs(view);
    }

    public void refreshFragments() {
        // The albums, artists and playlists pages use differently named refresh methods, so each
        // page is cast to its own type.
        Fragment songsFragment = getFragment(MainPagerAdapter.PAGE_ALL_SONGS);
        if (songsFragment instanceof SongListFragment) {
            ((SongListFragment) songsFragment).refreshList();
        }

        Fragment albumsFragment = getFragment(MainPagerAdapter.PAGE_ALBUMS);
        if (albumsFragment instanceof AlbumListFragment) {
            ((AlbumListFragment) albumsFragment).refresh();
        }

        Fragment artistsFragment = getFragment(MainPagerAdapter.PAGE_ARTISTS);
        if (artistsFragment instanceof ArtistListFragment) {
            ((ArtistListFragment) artistsFragment).refresh();
        }

        Fragment playlistsFragment = getFragment(MainPagerAdapter.PAGE_PLAYLISTS);
        if (playlistsFragment instanceof PlaylistListFragment) {
            ((PlaylistListFragment) playlistsFragment).refreshAdapter();
        }

        Fragment favoritesFragment = getFragment(MainPagerAdapter.PAGE_FAVORITES);
        if (favoritesFragment instanceof SongListFragment) {
            ((SongListFragment) favoritesFragment).refreshList();
        }

        Fragment historyFragment = getFragment(MainPagerAdapter.PAGE_HISTORY);
        if (historyFragment instanceof SongListFragment) {
            ((SongListFragment) historyFragment).refreshList();
        }
    }

    /**
     * Highlights the playing song on the current page and on the song-list page next to it. On
     * favorites (4) that neighbor is history (5); on playlists (3) or history (5) it is favorites
     * (4). Other pages touch only themselves.
     */
    public void refreshCurrentPage() {
        int currentPage = viewPager.getCurrentItem();

        Fragment currentFragment = getFragment(currentPage);
        if (currentFragment instanceof SongListFragment) {
            ((SongListFragment) currentFragment).highlightPlaying();
        }
        if (currentPage == MainPagerAdapter.PAGE_FAVORITES) {
            currentFragment = getFragment(MainPagerAdapter.PAGE_HISTORY);
            if (currentFragment instanceof SongListFragment) {
                ((SongListFragment) currentFragment).highlightPlaying();
            }
        } else if (currentPage == MainPagerAdapter.PAGE_PLAYLISTS || currentPage == MainPagerAdapter.PAGE_HISTORY) {
            currentFragment = getFragment(MainPagerAdapter.PAGE_FAVORITES);
            if (currentFragment instanceof SongListFragment) {
                ((SongListFragment) currentFragment).highlightPlaying();
            }
        }
    }

    /**
     * Uses the same page selection as refreshCurrentPage, but calls highlightPlayingIfFound on
     * each page.
     */
    public void updateCurrentPage() {
        int currentPage = viewPager.getCurrentItem();

        Fragment currentFragment = getFragment(currentPage);
        if (currentFragment instanceof SongListFragment) {
            ((SongListFragment) currentFragment).highlightPlayingIfFound();
        }
        if (currentPage == MainPagerAdapter.PAGE_FAVORITES) {
            currentFragment = getFragment(MainPagerAdapter.PAGE_HISTORY);
            if (currentFragment instanceof SongListFragment) {
                ((SongListFragment) currentFragment).highlightPlayingIfFound();
            }
        } else if (currentPage == MainPagerAdapter.PAGE_PLAYLISTS || currentPage == MainPagerAdapter.PAGE_HISTORY) {
            currentFragment = getFragment(MainPagerAdapter.PAGE_FAVORITES);
            if (currentFragment instanceof SongListFragment) {
                ((SongListFragment) currentFragment).highlightPlayingIfFound();
            }
        }
    }

    /**
     * Reloads the favorites page through loadSongs. Nothing happens if that page has not been
     * created yet.
     */
    public void refreshFavorites() {
        Fragment favoritesFragment = getFragment(MainPagerAdapter.PAGE_FAVORITES);
        if (favoritesFragment instanceof SongListFragment) {
            ((SongListFragment) favoritesFragment).loadSongs();
        }
    }

    public void refreshHistory() {
        Fragment historyFragment = getFragment(MainPagerAdapter.PAGE_HISTORY);
        if (historyFragment instanceof SongListFragment) {
            ((SongListFragment) historyFragment).loadSongs();
        }
    }

    public void refreshPlaylists() {
        Fragment playlistsFragment = getFragment(MainPagerAdapter.PAGE_PLAYLISTS);
        if (playlistsFragment instanceof PlaylistListFragment) {
            ((PlaylistListFragment) playlistsFragment).loadSongs();
        }
    }

    /**
     * Uses the activity's fragment manager, not the child one, so the new screen replaces this
     * whole fragment inside content_layout. The back stack entry lets Back return to the tabs.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction =
                requireActivity()
                        .getSupportFragmentManager()
                        .beginTransaction();

        transaction.replace(R.id.content_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Replaces the song on the current page. When favorites or history is shown, it then reloads
     * the other of the two, since that neighbor may hold the same song.
     */
    public void onSongUpdated(Song song) {
        Fragment currentFragment = getFragment(viewPager.getCurrentItem());
        if (currentFragment instanceof SongListFragment) {
            ((SongListFragment) currentFragment).replaceSong(song);
        }
        if (viewPager.getCurrentItem() == MainPagerAdapter.PAGE_FAVORITES)
            refreshHistory();
        else if (viewPager.getCurrentItem() == MainPagerAdapter.PAGE_HISTORY) {
            refreshFavorites();
        }
    }

    /**
     * Removal follows the same neighbor rule as refreshCurrentPage: from favorites the song is
     * also removed from history, and from playlists or history also from favorites.
     */
    public void onSongRemoved(Song song) {
        int currentPage = viewPager.getCurrentItem();
        Fragment currentFragment = getFragment(currentPage);
        if (currentFragment instanceof SongListFragment) {
            ((SongListFragment) currentFragment).removeSong(song);
        }

        if (currentPage == MainPagerAdapter.PAGE_FAVORITES) {
            currentFragment = getFragment(MainPagerAdapter.PAGE_HISTORY);
            if (currentFragment instanceof SongListFragment) {
                ((SongListFragment) currentFragment).removeSong(song);
            }
        } else if (currentPage == MainPagerAdapter.PAGE_PLAYLISTS || currentPage == MainPagerAdapter.PAGE_HISTORY) {
            currentFragment = getFragment(MainPagerAdapter.PAGE_FAVORITES);
            if (currentFragment instanceof SongListFragment) {
                ((SongListFragment) currentFragment).removeSong(song);
            }
        }

    }

    // FragmentPagerAdapter tags its pages with the ViewPager id and the page position
    private Fragment getFragment(int i) {
        // For the favorites page the tag is android:switcher:, the view_pager id, a colon and 4.
        // The lookup returns null until the adapter has created that page.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i);
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {

        /**
         * These positions are also the tab order, and PAGE_COUNT must stay one above the highest
         * page index for getCount.
         */
        static final int PAGE_ALL_SONGS = 0;
        static final int PAGE_ARTISTS = 1;
        static final int PAGE_ALBUMS = 2;
        static final int PAGE_PLAYLISTS = 3;
        static final int PAGE_FAVORITES = 4;
        static final int PAGE_HISTORY = 5;
        static final int PAGE_COUNT = 6;

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case PAGE_ALL_SONGS:
                    return getString(R.string.title_all_musics);

                case PAGE_ARTISTS:
                    return getString(R.string.artists);

                case PAGE_ALBUMS:
                    return getString(R.string.albums);

                case PAGE_PLAYLISTS:
                    return getString(R.string.playlists);

                case PAGE_FAVORITES:
                    return getString(R.string.title_all_favorites);

                case PAGE_HISTORY:
                    return getString(R.string.history);
                default:
                    return null;
            }
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Called only when a page is first created, not each time it is shown, so each
            // analytics event marks page creation.
            switch (position) {
                case PAGE_ALL_SONGS:
                    AnalyticsHelper.logEvent("on_screen_all_song");
                    return SongListFragment.newInstance(7,
                            getString(R.string.title_all_musics), -1L);

                case PAGE_FAVORITES:
                    AnalyticsHelper.logEvent("on_screen_favorite");
                    return SongListFragment.newInstance(2,
                            getString(R.string.title_all_favorites), -3L);

                case PAGE_HISTORY:
                    AnalyticsHelper.logEvent("on_screen_history");
                    return SongListFragment.newInstance(1,
                            getString(R.string.title_all_history), -2L);

                case PAGE_ALBUMS:
                    AnalyticsHelper.logEvent("on_screen_album");
                    return AlbumListFragment.newInstance();

                case PAGE_ARTISTS:
                    AnalyticsHelper.logEvent("on_screen_artist");
                    return ArtistListFragment.newInstance();

                case PAGE_PLAYLISTS:
                    AnalyticsHelper.logEvent("on_screen_playlist");
                    return PlaylistListFragment.newInstance();

                default:
                    return null;
            }

        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}
