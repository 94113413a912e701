/*
 * Starts the main activity under Robolectric, runs the Host, then prints the toolbar title, each
 * track row the list has laid out, the now-playing title and the current and total time, and
 * finally draws the whole window into a PNG under target so the screen can be looked at.
 */
package com.calsatia.songs.lasthits;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: Android calls Audio573495, and Robolectric with Host is the Android host here.
 * Prints the screen and draws it into target/screen.png. Run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio573495 activity = Robolectric.buildActivity(Audio573495.class).setup().get();
        // Host runs after setup has built the activity and before any view is read, so the printed
        // values are the ones left once it has run.
        host.run();

        System.out.println("toolbar: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows currently attached as children are listed, not every item of the adapter; each
        // row is cast to TextView and any other row type throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("track " + (i + 1) + ": " + ((TextView) list.getChildAt(i)).getText());
        }
        System.out.println("now playing: " + text(activity, R.id.track_title));
        System.out.println("time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; a width or height of zero makes
        // createBitmap throw, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream fails if
        // the target folder does not exist.
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("wrote " + out.getAbsolutePath());
    }

    /**
     * Expects id to name a TextView in the activity's layout; a missing view gives a
     * NullPointerException.
     */
    private static CharSequence text(Audio573495 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
