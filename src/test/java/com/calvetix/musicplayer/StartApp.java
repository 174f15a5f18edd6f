package com.calvetix.musicplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.korima.mp3player.musicplayer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on the WAV files of a folder: {@code mvn -q test -Dtest=StartApp -Dmusic.dir=DIR}.
 * Prints the title and artist of each row of the All songs tab and saves the screen to
 * target/screen.png. Its name is outside surefire's default patterns, so plain {@code mvn test}
 * skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // With no -Dmusic.dir the property is null, and new File(null) throws
        // NullPointerException, so the run fails before the app starts.
        AppHost host = AppHost.start(new File(System.getProperty("music.dir")));

        RecyclerView list = host.page(0).findViewById(R.id.rv_list_songs);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // each row as the adapter builds it, rows below the screen included
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            // Every row type the adapter returns must carry both ids. Otherwise findViewById gives
            // null and the print line throws.
            TextView title = row.itemView.findViewById(R.id.song_title);
            TextView artist = row.itemView.findViewById(R.id.song_artist);
            System.out.println(title.getText() + " | " + artist.getText());
        }

        View screen = host.activity().getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out at this point.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        File out = new File("target/screen.png");
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("wrote " + out.getAbsolutePath());
    }
}
