/*
 * Builds the screen through Robolectric, lets the Host drain the main looper and every started
 * service intent, then checks the action-bar title, the four track rows in their order, the idle
 * player controls with their placeholder labels, and that the ad container exists.
 */
package com.calsatia.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The audio screen opens with its title, controls, track list and ad place. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    @Test
    public void opensWithTitleControlsAndTheFourTracks() {
        Host host = new Host();
        Audio573495 activity = Robolectric.buildActivity(Audio573495.class).setup().get();
        // Delivers the intents the screen started during setup; the row, label and control checks
        // below read the state that work leaves on screen.
        host.run();

        assertEquals("Last Hits", activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = {"First Light", "Second Wind", "Far Away", "Live Radio"};
        // getChildCount counts only rows laid out as views, so all four titles must fit on the
        // screen for this to equal 4.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("No track playing", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertNotNull(activity.findViewById(R.id.contentAdLayout));
    }
}
