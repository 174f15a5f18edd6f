package com.calvetix.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.calvetix.mediastore.MediaStoreProvider;
import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.activity.SplashActivity;
import com.calvetix.musicplayer.service.PlaybackService;
import com.calvetix.musicplayer.util.PlaybackState;
import com.korima.mp3player.musicplayer.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run, shared by StartApp and the tests: what Android does around the app and
 * Robolectric leaves out. It starts the content providers (the lifecycle one the manifest declares
 * and the MediaStore stand-in), lists a folder's WAV files in the MediaStore and tells Robolectric's
 * MediaPlayer their durations, launches the app as the launcher does, and hands every start and
 * bind of PlaybackService to one real service.
 */
public class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    // AsyncTasks wait here until pump() runs them, so a pump leaves no work in flight
    private final PausedExecutorService backgroundTasks = new PausedExecutorService();
    private ActivityController<MainActivity> main;
    private PlaybackService service;
    /**
     * Counts up like the system's start ids, so every onStartCommand gets a new one.
     */
    private int startId;

    private AppHost() {
    }

    /**
     * Lists the WAV files of musicDir in the MediaStore, launches the app and follows the splash
     * screen to the main screen, leaving nothing pending.
     */
    public static AppHost start(File musicDir) throws IOException {
        // Statics are reset before anything of the app runs, so nothing from the last test carries
        // over.
        newProcess();
        AppHost host = new AppHost();
        // The executor is swapped before the app starts, so every AsyncTask lands in
        // backgroundTasks.
        ShadowPausedAsyncTask.overrideExecutor(host.backgroundTasks);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // Registered under "media", the authority MediaStore uris carry, so the app's MediaStore
        // queries reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Music is listed before launch so the first library load finds it.
        host.addMusic(musicDir);
        host.launch();
        return host;
    }

    public MainActivity activity() {
        return main.get();
    }

    public ActivityController<MainActivity> controller() {
        return main;
    }

    /**
     * The one PlaybackService; created on first use, as the first start or bind would create it.
     */
    public PlaybackService service() {
        if (service == null) {
            // The binding is registered for the intent naming PlaybackService, so bindService with
            // it gets this service's binder.
            service = Robolectric.buildService(PlaybackService.class).create().get();
            Intent intent = new Intent(app, PlaybackService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, PlaybackService.class), service.onBind(intent));
        }
        return service;
    }

    /**
     * Runs the main looper's due messages, the queued AsyncTasks and the intents started for
     * PlaybackService, until none is left.
     */
    public void pump() {
        // Loops because each step can make work for another: a task's result posts to the looper,
        // and a message may start the service. It ends after a round with no task run and no
        // service intent.
        boolean busy;
        do {
            // idle runs only messages already due; delayed ones wait for advance.
            shadowOf(Looper.getMainLooper()).idle();
            busy = backgroundTasks.runAll() > 0;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Only starts of PlaybackService are delivered; other started-service intents are
                // taken off and dropped.
                if (intent.getComponent() != null
                        && PlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                    service().onStartCommand(intent, 0, ++startId);
                    busy = true;
                }
            }
        } while (busy);
    }

    /**
     * Moves the main looper's clock on by this much (running what falls due), then pumps.
     */
    public void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        pump();
    }

    public <T extends View> T find(int id) {
        return activity().findViewById(id);
    }

    /**
     * The view of the main screen's library page at position (0 All songs, 1 Artists, 2 Albums,
     * 3 Playlists, 4 Favorites, 5 History), or null while the pager has not created that page.
     */
    public View page(int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>".
        Fragment home = activity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
        Fragment page = home.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
        return page == null ? null : page.getView();
    }

    private void addMusic(File dir) throws IOException {
        // Matches without case, and Locale.ROOT keeps the lowercasing independent of the default
        // locale. dir must be an existing directory, since listFiles gives null otherwise.
        File[] files = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".wav"));
        // Sorted so files are added in name order on every run, whatever order the file system
        // lists them in.
        Arrays.sort(files);
        for (File file : files) {
            MediaStoreProvider.addAudioFile(app.getContentResolver(), file);
            // Robolectric's player plays only a data source it has media info for. The 0 is the
            // preparation delay, so preparing ends at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(wavDurationMs(file), 0));
        }
    }

    /**
     * Launches SplashActivity with the launcher's intent, waits (up to 10 s of looper time) for it
     * to start the next activity and brings that intent up as MainActivity.
     */
    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // setup takes the splash screen through create, start and resume.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        pump();
        // At most 100 steps of 100 ms, the 10 s limit. peek leaves the intent in place for
        // getNextStartedActivity.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            advance(Duration.ofMillis(100));
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null)
            throw new IllegalStateException("SplashActivity started no activity");
        // The service exists before MainActivity is set up, so a bind during setup already finds
        // it.
        service();
        // Built from the intent the splash screen started, so its action and extras reach
        // MainActivity.
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // the finished splash screen goes away once the main screen shows
        if (splash.get().isFinishing())
            splash.pause().stop().destroy();
        pump();
    }

    /**
     * The app's static state as a new process has it: an empty queue and an image loader set up
     * for this run's application (Robolectric keeps statics from one test to the next).
     */
    public static void newProcess() {
        PlaybackState.songs.clear();
        PlaybackState.shuffleOrder.clear();
        PlaybackState.currentIndex = -1;
        PlaybackState.currentSongId = -1;
        PlaybackState.songListId = 0;
        PlaybackState.songType = 0;
        PlaybackState.isPaused = true;
        PlaybackState.needsReload = true;
        PlaybackState.isActive = false;
        PlaybackState.isShuffle = false;
        PlaybackState.isRepeatAll = false;
        PlaybackState.isRepeatOne = false;
        // Destroyed, then set up again with this run's application, so the loader holds no earlier
        // test's context.
        ImageLoader.getInstance().destroy();
        // initImageLoader is looked up by name at run time: renaming it breaks this call, not the
        // build.
        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication(), "initImageLoader");
    }

    /**
     * Writes one silent 8 kHz mono WAV file a name into dir ("Artist - Title"), each name's
     * length in seconds taken from the seconds array, and returns dir.
     */
    public static File writeWavs(File dir, int[] seconds, String... names) throws IOException {
        for (int i = 0; i < names.length; i++) {
            // 8000 samples a second at 2 bytes each is 16000 bytes a second. 3 s gives 48000 data
            // bytes and a 48044-byte file.
            int data = seconds[i] * 16000;
            ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size counts everything after its own field: the file minus 8 bytes, 36 +
            // data.
            b.putInt(0x46464952).putInt(36 + data).putInt(0x45564157); // "RIFF", size, "WAVE"
            b.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1) // "fmt ", PCM, mono
                    .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
            b.putInt(0x61746164).putInt(data); // "data"
            // The data bytes stay zero, so the sound is silence; an existing file of that name is
            // overwritten.
            Files.write(new File(dir, names[i] + ".wav").toPath(), b.array());
        }
        return dir;
    }

    /**
     * A WAV file's duration: its data chunk's size over the byte rate of its fmt chunk.
     */
    private static int wavDurationMs(File wav) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            in.seek(12); // "RIFF", size, "WAVE"
            long byteRate = 0;
            while (true) {
                // readInt reads big-endian, so ids are compared with big-endian constants ("fmt "
                // as 0x666d7420), while sizes are little-endian and reversed.
                int id = in.readInt();
                // Masked so the 32-bit size reads as unsigned.
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                // Chunks are padded to an even length: a 3-byte chunk is followed by 1 pad byte.
                long next = in.getFilePointer() + size + (size & 1);
                if (id == 0x666d7420) { // "fmt ": format, channels, sample rate, byte rate
                    // Skips format, channel count and sample rate (2 + 2 + 4 bytes) to reach the
                    // byte rate.
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                } else if (id == 0x64617461) { // "data"
                    // fmt must come before data, or byteRate is still 0 here. 48000 bytes at 16000
                    // a second gives 3000 ms. A file with no data chunk ends in an EOFException
                    // from readInt.
                    return (int) (size * 1000 / byteRate);
                }
                in.seek(next);
            }
        }
    }
}
