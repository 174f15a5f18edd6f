/*
 * Drives the whole app under Robolectric through AppHost. Each test starts from three silent WAV
 * files in a fresh folder, listed in the MediaStore with set modification times, and opens on the
 * main screen. Steps act as a user would, through toolbar menu items, row taps and long presses,
 * and dialog buttons. After each step the host is pumped, so loaders, AsyncTasks and service
 * intents finish before the asserts read lists, preferences, toasts and the PlaybackState queue.
 * Helpers lay out a RecyclerView so that the row wanted has a view holder to read.
 */
package com.calvetix.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calvetix.mediastore.MediaStoreProvider;
import com.calvetix.musicplayer.fragment.AlbumDetailFragment;
import com.calvetix.musicplayer.fragment.ArtistDetailFragment;
import com.calvetix.musicplayer.fragment.MainFragment;
import com.calvetix.musicplayer.fragment.PlaylistDetailFragment;
import com.calvetix.musicplayer.fragment.PlaylistListFragment;
import com.calvetix.musicplayer.fragment.SearchFragment;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.util.AppUtils;
import com.calvetix.musicplayer.util.MediaUtils;
import com.calvetix.musicplayer.util.PlaybackState;
import com.google.android.material.tabs.TabLayout;
import com.korima.mp3player.musicplayer.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The library: start, tabs, song lists and their menu, search, artists, albums and playlists,
 * then the song order, playlist name and empty history rules.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * These names become the file names. The tests expect each song row to show the whole name as
     * its title, while the artist list shows the part before the dash.
     */
    private static final String ALICE = "Alice - Morning Song";
    private static final String BOB = "Bob - Evening Tune";
    private static final String CAROL = "Carol - Night Walk";
    /**
     * Dan's file is only written by the recycled-row check, in a folder of its own, so it never
     * sits in the setUp library.
     */
    private static final String DAN = "Dan - Other Road";

    /**
     * The folder is new and empty for each test. Its name is the album name the albums test
     * expects.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Alice, Bob and Carol last 3, 2 and 4 seconds. addMusic lists files sorted by name, and
        // the tests below take song ids 1, 2 and 3 as Alice, Bob and Carol.
        File dir = AppHost.writeWavs(folder.getRoot(), new int[]{3, 2, 4}, ALICE, BOB, CAROL);
        // added: Carol first, then Alice, then Bob
        long now = System.currentTimeMillis();
        // Gaps of 100 s keep the three times apart, which the date sorts below depend on.
        new File(dir, CAROL + ".wav").setLastModified(now - 300_000);
        new File(dir, ALICE + ".wav").setLastModified(now - 200_000);
        new File(dir, BOB + ".wav").setLastModified(now - 100_000);
        // Start resets the app's statics, lists the folder in the MediaStore and follows the
        // splash screen to the main screen.
        host = AppHost.start(dir);
        prefs = AppUtils.getPreferences(host.activity());
    }

    /**
     * Each getBoolean below passes the opposite default, so the assert fails when the key was
     * never written.
     */
    @Test
    public void startOpensMainScreenWithFirstLaunchDefaults() {
        assertTrue(content() instanceof MainFragment);
        assertTrue(prefs.getBoolean("pref_is_grid", false));
        assertFalse(prefs.getBoolean("pref_enable_lock_screen", true));
        assertTrue(ImageLoader.getInstance().isInited());
        // The application sets up the app-open manager at start.
        assertNotNull(MyApplication.getAppOpenManager());
    }

    @Test
    public void libraryTabsToolbarDrawerAndSearch() {
        TabLayout tabs = host.find(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals(Arrays.asList("All songs", "Artists", "Albums", "Playlists", "Favorites", "History"), titles);

        Toolbar toolbar = content().getView().findViewById(R.id.toolbar);
        // Toolbar builds its navigation button as an ImageButton child without a resource id, so
        // the button is found by type.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        host.pump();
        DrawerLayout drawer = host.find(R.id.drawer_layout);
        // the drawer slides in as frames are drawn
        for (int i = 0; i < 60 && !drawer.isDrawerOpen(Gravity.START); i++) {
            host.advance(Duration.ofMillis(16));
            // computeScroll moves the drawer one step of its slide. Robolectric draws no frames,
            // so the loop calls it after each 16 ms.
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        menu(R.id.action_search);
        assertTrue(content() instanceof SearchFragment);
    }

    @Test
    public void songListsLoadInSavedSortWithEmptyTextAndLayout() throws Exception {
        RecyclerView all = host.page(0).findViewById(R.id.rv_list_songs);
        // A-Z by title is the sort in force on first launch.
        assertEquals(Arrays.asList(ALICE, BOB, CAROL), titles(all));
        // pref_is_grid true (the first-launch default) is the list layout
        assertFalse(all.getLayoutManager() instanceof GridLayoutManager);

        // Sort order 1 reverses the sort. The favorites list holds ids 1, 2 and 3 as a comma-ended
        // string, so all three songs show, Z-A.
        prefs.edit().putInt("pref_sort_order", 1).putString("pref_list_favorites", "1,2,3,").apply();
        // Showing page 4 also has the pager create page 5, its neighbour, which the asserts after
        // it read without showing it.
        showPage(4);
        assertEquals(Arrays.asList(CAROL, BOB, ALICE), titles(host.page(4).findViewById(R.id.rv_list_songs)));
        // History was never written, so page 5 shows its empty text and hides its list.
        TextView empty = host.page(5).findViewById(R.id.text_no_item);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No songs", empty.getText().toString());
        assertEquals(View.GONE, host.page(5).findViewById(R.id.rv_list_songs).getVisibility());

        // a recycled row keeps the album art of the song it now shows, whatever the load started
        // for its earlier song reports later
        File other = folder.newFolder("Other");
        AppHost.writeWavs(other, new int[]{1}, DAN);
        // Dan goes straight into the MediaStore with no MediaPlayer duration, so this check never
        // plays it.
        MediaStoreProvider.addAudioFile(host.activity().getContentResolver(), new File(other, DAN + ".wav"));
        menu(R.id.action_search); // lists all songs afresh, with the same rows
        RecyclerView results = content().getView().findViewById(R.id.recycler_view);
        // The descending title sort set above still holds, so Dan comes first.
        assertEquals(Arrays.asList(DAN, CAROL, BOB, ALICE), titles(results));
        // The test takes the first song of the full query as Dan, in the same order as the results
        // above.
        long danAlbum = MediaUtils.querySongsBySelection(host.activity(), null).get(0).getAlbumId();
        DisplayMetrics screen = host.activity().getResources().getDisplayMetrics();
        Bitmap danArt = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The cache key pairs the art uri with the screen size, the size the loader asks for here.
        // A bitmap stored under it makes Dan's load a cache hit.
        ImageLoader.getInstance().getMemoryCache().put(MemoryCacheUtils.generateKey(
                MediaUtils.getAlbumArtUri(danAlbum).toString(),
                new ImageSize(screen.widthPixels, screen.heightPixels)), danArt);
        RecyclerView.Adapter adapter = results.getAdapter();
        // A holder made outside the list and bound twice stands in for a recycled row that moves
        // from Alice to Dan.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(results, 0);
        adapter.bindViewHolder(holder, 3); // Alice's album has no art: that load fails later
        adapter.bindViewHolder(holder, 0); // Dan's art is cached: shown at once
        // Forty rounds of 25 ms give the loader's threads about a second of real time for Alice's
        // failed load to report.
        for (int i = 0; i < 40; i++) {
            SystemClock.sleep(25); // the image loader's threads run in real time
            host.pump();
        }
        ImageView thumbnail = holder.itemView.findViewById(R.id.song_thumbnail);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        // The row must still show the very bitmap that was cached for Dan.
        assertSame(danArt, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
    }

    @Test
    public void songListMenuSortsAndSwitchesGridAndList() {
        RecyclerView all = host.page(0).findViewById(R.id.rv_list_songs);
        menu(R.id.menu_sort_by_za);
        assertEquals(Arrays.asList(CAROL, BOB, ALICE), titles(all));
        // Oldest first by modification time: Carol, then Alice, then Bob.
        menu(R.id.menu_sort_order_time_asc);
        assertEquals(Arrays.asList(CAROL, ALICE, BOB), titles(all));
        menu(R.id.menu_sort_order_time_desc);
        assertEquals(Arrays.asList(BOB, ALICE, CAROL), titles(all));
        menu(R.id.menu_sort_by_az);
        assertEquals(Arrays.asList(ALICE, BOB, CAROL), titles(all));

        // Choosing the grid stores false under pref_is_grid and the list stores true, as the
        // first-launch note above says.
        menu(R.id.menu_view_grid);
        assertTrue(all.getLayoutManager() instanceof GridLayoutManager);
        assertFalse(prefs.getBoolean("pref_is_grid", true));
        // Changing the layout keeps the A-Z order.
        assertEquals(Arrays.asList(ALICE, BOB, CAROL), titles(all));
        menu(R.id.menu_view_list);
        assertFalse(all.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(prefs.getBoolean("pref_is_grid", false));
    }

    @Test
    public void songListMenuClearsHistoryAfterConfirm() {
        // Id 2 is Bob, so history holds Bob alone.
        prefs.edit().putString("pref_list_history", "2,").apply();
        showPage(5);
        assertEquals(Collections.singletonList(BOB), titles(host.page(5).findViewById(R.id.rv_list_songs)));

        // With history present, delete first asks for confirmation.
        menu(R.id.action_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        // A null default makes a missing key fail. Clearing leaves an empty string stored.
        assertEquals("", prefs.getString("pref_list_history", null));
        assertEquals("History deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, host.page(5).findViewById(R.id.text_no_item).getVisibility());
        assertEquals(0, ((RecyclerView) host.page(5).findViewById(R.id.rv_list_songs)).getAdapter().getItemCount());
    }

    @Test
    public void searchFiltersByTitleAndPlaysTappedSongAlone() {
        // The queue holds one song not in the library, so adding Carol must give two.
        setQueue("Other");
        menu(R.id.action_search);
        View search = content().getView();
        ((SearchView) search.findViewById(R.id.search)).setQuery("night", false);
        host.pump();
        RecyclerView results = search.findViewById(R.id.recycler_view);
        assertEquals(Collections.singletonList(CAROL), titles(results));

        // the song actions: add to queue
        row(results, 0).findViewById(R.id.more_action).performClick();
        host.pump();
        // Add to queue appends Carol after Other.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_to_queue).performClick();
        host.pump();
        assertEquals("Added to queue", ShadowToast.getTextOfLatestToast());
        assertEquals(2, PlaybackState.songs.size());

        // Tapping a result replaces the queue with that song alone, starts playing it and returns
        // to the main screen.
        row(results, 0).findViewById(R.id.item_song).performClick();
        host.pump();
        assertEquals(1, PlaybackState.songs.size());
        assertEquals(CAROL, PlaybackState.songs.get(0).getTitle());
        assertTrue(host.service().getPlayer().isPlaying());
        assertTrue(content() instanceof MainFragment);
    }

    @Test
    public void artistsListOpenArtistPageThatShuffles() {
        RecyclerView artists = host.page(1).findViewById(R.id.recycler_view);
        // Artists come from the part of each name before the dash, in A-Z order.
        assertEquals(Arrays.asList("Alice", "Bob", "Carol"), texts(artists, R.id.artist_name));

        // A tap on the second row opens Bob's page, which lists only Bob's song.
        press(artists, 1, false);
        assertTrue(content() instanceof ArtistDetailFragment);
        assertDetailPage("Bob", BOB);
    }

    @Test
    public void artistLongPressPlaysNextQueuesAndShuffles() {
        // false: artists offer no delete in the long-press menu.
        assertLongPressMenu(host.page(1).findViewById(R.id.recycler_view), false, ALICE);
    }

    @Test
    public void albumsListOpenAlbumPageThatShuffles() {
        // The pager created only pages 0 and 1 at start, so page 2 has to be shown before it has a
        // view.
        showPage(2);
        RecyclerView albums = host.page(2).findViewById(R.id.recycler_view);
        // All three files share one folder, so there is a single album named after it.
        String album = folder.getRoot().getName();
        assertEquals(Collections.singletonList(album), texts(albums, R.id.album_name));

        press(albums, 0, false);
        assertTrue(content() instanceof AlbumDetailFragment);
        assertDetailPage(album, ALICE, BOB, CAROL);
    }

    @Test
    public void albumLongPressPlaysNextQueuesAndShuffles() {
        showPage(2);
        assertLongPressMenu(host.page(2).findViewById(R.id.recycler_view), false, ALICE, BOB, CAROL);

        // the screen goes while play next still runs: the action is dropped
        setQueue("Other");
        press(host.page(2).findViewById(R.id.recycler_view), 0, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_play_next).performClick();
        // The activity is destroyed before the pump, so the play-next work has not finished when
        // the screen goes.
        host.controller().pause().stop().destroy();
        host.pump();
        // The queue stays as setQueue left it.
        assertEquals(Collections.singletonList("Other"), queueTitles());
    }

    @Test
    public void playlistsListOpenPlaylistPageThatShuffles() {
        // Ids 3 and 1 are Carol and Alice; the page lists them A-Z as Alice, Carol.
        addPlaylist("Road", 3, 1);
        showPage(3);
        RecyclerView playlists = host.page(3).findViewById(R.id.recycler_view);
        assertEquals(Collections.singletonList("Road"), texts(playlists, R.id.playlist_name));
        assertEquals(Collections.singletonList("2 songs"), texts(playlists, R.id.playlist_song_count));

        press(playlists, 0, false);
        assertTrue(content() instanceof PlaylistDetailFragment);
        assertDetailPage("Road", ALICE, CAROL);
    }

    @Test
    public void playlistLongPressRenamesDeletesPlaysNextQueuesAndShuffles() {
        // Road holds Bob alone, id 2.
        long road = addPlaylist("Road", 2);
        showPage(3);
        RecyclerView playlists = host.page(3).findViewById(R.id.recycler_view);
        assertLongPressMenu(playlists, true, BOB);

        // rename: hidden in the menu above Android 10, so through the page's listener
        ((PlaylistListFragment) page(3)).onRenameClicked();
        enterText("Trip");
        assertEquals("Trip", playlistName(road));
        assertEquals(Collections.singletonList("Trip"), texts(playlists, R.id.playlist_name));

        // Delete opens a confirmation; only its positive button removes the playlist.
        press(playlists, 0, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        host.pump();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("Playlist deleted", ShadowToast.getTextOfLatestToast());
        // Once the row is gone, playlistName finds nothing and returns null.
        assertNull(playlistName(road));
        assertEquals(0, playlists.getAdapter().getItemCount());
    }

    @Test
    public void songsSortByTitleOrDateAddedAscendingOrDescending() {
        // The last argument is the date each song was added: Banana 10, cherry 20, apple 30.
        Song a = new Song(1, "apple", "", "", "/a", 0, 0, 30);
        Song b = new Song(2, "Banana", "", "", "/b", 0, 0, 10);
        Song c = new Song(3, "cherry", "", "", "/c", 0, 0, 20);
        List<Song> list = new ArrayList<>(Arrays.asList(b, c, a));
        // Pairs of sortBy and sortOrder: title or date, then ascending or descending. The expected
        // lists show the title sort ignores case. For example {1, 0} orders by date: Banana 10,
        // cherry 20, apple 30.
        int[][] sorts = {{0, 0}, {0, 1}, {1, 0}, {1, 1}};
        List<List<Song>> expected = Arrays.asList(Arrays.asList(a, b, c), Arrays.asList(c, b, a),
                Arrays.asList(b, c, a), Arrays.asList(a, c, b));
        for (int i = 0; i < sorts.length; i++) {
            Song.sortBy = sorts[i][0];
            Song.sortOrder = sorts[i][1];
            Collections.sort(list);
            assertEquals("sortBy " + sorts[i][0] + " sortOrder " + sorts[i][1], expected.get(i), list);
        }
        // The sort fields are static, so they go back to title ascending for the tests that run
        // after this one.
        Song.sortBy = 0;
        Song.sortOrder = 0;
    }

    @Test
    public void playlistNameRefusedWhenEmptyOrTaken() {
        // Road holds Alice and Rain holds Bob, so renaming to "Rain" hits a name already taken.
        long road = addPlaylist("Road", 1);
        addPlaylist("Rain", 2);
        showPage(3);
        PlaylistListFragment list = (PlaylistListFragment) page(3);

        list.onRenameClicked();
        // A name of only spaces counts as empty.
        enterText("  ");
        assertEquals("The name cannot be empty", ShadowToast.getTextOfLatestToast());
        list.onRenameClicked();
        enterText("Rain");
        assertEquals("Playlist exists", ShadowToast.getTextOfLatestToast());
        // Both refusals leave Road's name as it was.
        assertEquals("Road", playlistName(road));
    }

    @Test
    public void clearingEmptyHistoryOnlySaysNoHistory() {
        // The latest dialog before the action; equality afterwards shows that no confirmation
        // opened.
        Dialog before = ShadowDialog.getLatestDialog();
        menu(R.id.action_delete);
        assertEquals("No history", ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    // ---- helpers ----

    /**
     * The detail page now shown has this title and songs; its shuffle item plays them.
     */
    private void assertDetailPage(String title, String... songs) {
        View page = content().getView();
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        assertEquals(title, toolbar.getTitle().toString());
        assertEquals(Arrays.asList(songs), titles(page.findViewById(R.id.rv_list_songs)));

        // Shuffle replaces the queue with the page's songs, turns shuffle on and starts playing.
        toolbar.getMenu().performIdentifierAction(R.id.action_shuffle, 0);
        host.pump();
        assertEquals(songs.length, PlaybackState.songs.size());
        assertTrue(PlaybackState.isShuffle);
        assertTrue(host.service().getPlayer().isPlaying());
    }

    /**
     * Long presses the first row of a list of artists, albums or playlists: the menu offers
     * shuffle, play next and add to queue (and delete for a playlist), and each one works on the
     * row's songs.
     */
    private void assertLongPressMenu(RecyclerView list, boolean playlist, String... rowSongs) {
        // Two songs not in the library bracket the spot where play next must insert.
        setQueue("Other", "Extra");
        press(list, 0, true);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_shuffle).getVisibility());
        assertEquals(playlist ? View.VISIBLE : View.GONE, menu.findViewById(R.id.btn_delete).getVisibility());
        menu.findViewById(R.id.btn_play_next).performClick();
        host.pump();
        assertFalse(menu.isShowing());
        assertEquals("The song will play next", ShadowToast.getTextOfLatestToast());
        List<String> queue = queueTitles();
        assertEquals("Other", queue.get(0));
        assertEquals("Extra", queue.get(queue.size() - 1));
        // The row's songs must sit between the current song and Extra. They are compared as a set,
        // so their order among themselves is left open.
        assertEquals(new HashSet<>(Arrays.asList(rowSongs)), new HashSet<>(queue.subList(1, queue.size() - 1)));

        // A one-song queue, so add to queue must put the row's songs after Other.
        setQueue("Other");
        press(list, 0, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_to_queue).performClick();
        host.pump();
        assertEquals("Added to queue", ShadowToast.getTextOfLatestToast());
        queue = queueTitles();
        assertEquals("Other", queue.get(0));
        assertEquals(new HashSet<>(Arrays.asList(rowSongs)), new HashSet<>(queue.subList(1, queue.size())));

        // Shuffle from the menu replaces the whole queue with the row's songs.
        press(list, 0, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_shuffle).performClick();
        host.pump();
        assertEquals(new HashSet<>(Arrays.asList(rowSongs)), new HashSet<>(queueTitles()));
        assertTrue(PlaybackState.isShuffle);
        assertTrue(host.service().getPlayer().isPlaying());
    }

    /**
     * A queue of songs not in the library, playing the first.
     */
    private void setQueue(String... titles) {
        PlaybackState.songs.clear();
        // shuffleOrder holds indexes into songs, so it is emptied along with them.
        PlaybackState.shuffleOrder.clear();
        for (int i = 0; i < titles.length; i++) {
            // Ids from 90 up stay clear of the library's ids.
            PlaybackState.songs.add(song(90 + i, titles[i]));
        }
        // Index 0 and id 90 both name the first song, as PlaybackState expects them to agree.
        PlaybackState.currentIndex = 0;
        PlaybackState.currentSongId = 90;
    }

    private List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        for (Song song : PlaybackState.songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    private Fragment content() {
        return host.activity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private Fragment page(int position) {
        // FragmentPagerAdapter tags each page "android:switcher:" plus the pager id and position.
        return content().getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    /**
     * Clicks an item of the main screen's toolbar menu.
     */
    private void menu(int id) {
        Toolbar toolbar = content().getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        host.pump();
    }

    private void showPage(int position) {
        ((ViewPager) host.find(R.id.view_pager)).setCurrentItem(position, false);
        host.pump();
    }

    private View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Measure and layout at the list's current size bind the rows now in view. Without them
        // the holder lookup would return null for a position just scrolled to.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Each row is scrolled into view in turn, so lists longer than the screen are read in
        // full.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private List<String> titles(RecyclerView list) {
        return texts(list, R.id.song_title);
    }

    /**
     * A tap, or a press held past the long-press timeout, on a row as the finger gives it.
     */
    private void press(RecyclerView list, int position, boolean longPress) {
        View row = row(list, position);
        // The event goes to the row's centre, in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // The looper clock moves past the long-press timeout plus 100 ms, so the posted
            // long-press check runs before the finger lifts.
            host.advance(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        // The up event keeps the down time of the same gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.pump();
    }

    /**
     * Types into the latest input dialog and presses OK.
     */
    private void enterText(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's input field is found by type anywhere in its window.
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    /**
     * Depth-first search that returns the first EditText found, or null when there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private Song song(long id, String title) {
        // The path is "/" plus the title. The date added is 0, as the sort test's dates are not
        // needed here.
        return new Song(id, title, "", "", "/" + title, 0, 0, 0);
    }

    /**
     * A playlist in the MediaStore holding these songs (ids); returns its id.
     */
    private long addPlaylist(String name, long... songIds) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = host.activity().getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        // The returned uri ends with the new playlist's id.
        long id = Long.parseLong(uri.getLastPathSegment());
        for (long songId : songIds) {
            ContentValues member = new ContentValues();
            // Each member row links a song id to the playlist's members uri.
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
            host.activity().getContentResolver().insert(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
        }
        return id;
    }

    private String playlistName(long id) {
        // The cursor closes when the block ends.
        try (Cursor cursor = host.activity().getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Playlists.NAME},
                MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(id)}, null)) {
            // Null when no playlist has this id, as after a delete.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
