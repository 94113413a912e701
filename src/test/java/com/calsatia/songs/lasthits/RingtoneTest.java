/*
 * Sets a track as ringtone, notification or alarm sound from the screen's context menu and checks
 * the result through RingtoneManager and the content resolver. setUp reports external storage as
 * mounted, records the RINGTONE_SET and ERROR broadcasts, and opens the screen. A menu item's
 * group picks the sound type (1 ringtone, 2 notification, 3 alarm in these tests) and its id picks
 * the row. After host.run delivers the started intent, the default sound's URI must yield the same
 * bytes as the track. Missing permissions, a failed download and a live stream must set nothing.
 */
package com.calsatia.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A track from the menu becomes the ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Ends in a slash so a track's file name can be appended directly.
     */
    private static final String FOLDER = "Audio573495/playlist_1013534_833090_573495/";

    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so entries read RINGTONE_SET or ERROR.
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private ActivityController<Audio573495> controller;
    private Audio573495 activity;

    @Before
    public void setUp() {
        // Every test runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("com.calsatia.songs.lasthits.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.calsatia.songs.lasthits.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        controller = Robolectric.buildActivity(Audio573495.class).setup();
        activity = controller.get();
        host.run();
    }

    /** The broadcast manager outlives the test: the screen and the receiver leave it. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    /**
     * The item id is the track's row and the group the kind of sound; the screen acts on them as
     * the context menu would.
     */
    private void select(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private static byte[] read(InputStream in) throws Exception {
        // Closes the stream even when reading it throws.
        try (InputStream stream = in) {
            return ByteStreams.toByteArray(stream);
        }
    }

    private byte[] asset(String name) throws Exception {
        return read(host.app.getAssets().open(FOLDER + name));
    }

    @Test
    public void notificationSoundFromTheMenu() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permission granted beforehand, group 2, row 1 sets the second track as
        // notification sound without any prompt.
        select(2, 1);
        host.run();

        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(asset("track2.wav"), read(host.app.getContentResolver().openInputStream(uri)));
        // The media store row must place the file in the Notifications directory, carry the
        // track's title and mark it as a notification (1).
        try (Cursor cursor = host.app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.IS_NOTIFICATION}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS, new File(cursor.getString(0)).getParentFile().getName());
            assertEquals("Second Wind", cursor.getString(1));
            assertEquals(1, cursor.getInt(2));
        }
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void remoteTrackIsDownloadedAndAMissingOneIsAnError() throws Exception {
        byte[] sound = asset("track1.wav");
        // Port 0 lets the system pick a free port. The server sends the asset's bytes only for
        // /remote_track.wav; any other path gets 404 with length -1, meaning no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/remote_track.wav");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? sound.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? sound : new byte[0]);
            }
        });
        server.start();
        try {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            RecyclerView list = activity.findViewById(R.id.recycler);
            // The adapter's playlist is the one the menu reads, so changing row 2's URI here makes
            // the next selection download from the local server.
            AudioItem item = ((PlaylistAdapter) list.getAdapter()).playlist.getItem(2);
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            item.uri = base + "remote_track.wav";
            select(1, 2);
            host.run();
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
            assertArrayEquals(sound, read(host.app.getContentResolver().openInputStream(uri)));

            item.uri = base + "gone.wav";
            select(1, 2);
            host.run();
            // The 404 leaves the ringtone URI from the first download unchanged, and ERROR follows
            // the earlier RINGTONE_SET.
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
            assertEquals("[RINGTONE_SET, ERROR]", broadcasts.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void writeSettingsPermissionIsAskedForThenTheAlarmIsSet() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies writing system settings, so choosing an alarm shows a dialog before
        // anything is started.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        select(3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The positive button opens the write-settings screen for a result with request code 50,
        // and no service has been started yet.
        assertEquals(50, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(host.app).peekNextStartedService());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Once settings may be written, a RESULT_OK from that screen starts the work, and row 0
        // becomes the alarm sound.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        assertArrayEquals(asset("track1.wav"), read(host.app.getContentResolver().openInputStream(uri)));
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void refusedStoragePermissionAndLiveStreamStartNothing() {
        select(2, 0);
        // Without storage permission the selection only requests it, with request code 2; a denial
        // starts no service.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(host.app).peekNextStartedService());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is the live stream: even with permission granted, only a toast appears and no
        // service or broadcast follows.
        select(3, 3);
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", broadcasts.toString());
    }
}
