/*
 * Robolectric tests for setting a track as ringtone, notification or alarm sound, and for sharing
 * a track. Service tests build the SetRingtoneService intent with setIntent and run it with
 * runService. They check the outcome through the local broadcasts collected in answers and through
 * the MediaStore row of the new default. Screen tests start Audio300916 and pick a context menu
 * entry with choose (group 1 ringtone, 2 notification, 3 alarm, 4 share; item id = track index).
 * They then step through the write-settings dialog and the storage-permission request, and finally
 * run the service intent that the screen started.
 */
package com.lordezo.almoulik;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as a ringtone or sound: SetRingtoneService and the screen's permission flow; sharing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.class)
public class SetRingtoneTest {
    /**
     * Action and extra names are the service's class name followed by a suffix, for example
     * SERVICE + "ERROR".
     */
    private static final String SERVICE = "com.lordezo.almoulik.SetRingtoneService.";
    private static final int RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are appended in arrival order. runService reads the last one, and single-run
     * tests read index 0.
     */
    private final List<Intent> answers = new ArrayList<>();
    private Audio300916 screen;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // LocalBroadcastManager requires every category of an intent to be in the filter. Adding
        // DEFAULT lets intents carrying that category through, as well as intents with no
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        // Storage is marked mounted before each test. unsuitableTracksAndDevicesGetAToast switches
        // it to removed to reach the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private String runService(Intent intent) {
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // If the service sent no broadcast, answers is empty and get(-1) throws, so a silent
        // service fails the test.
        return answers.get(answers.size() - 1).getAction();
    }

    private Intent setIntent(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The item's uri is an asset name. assertDefaultIsCopyOf opens it under "Audio300916/",
        // the same folder that is passed as AUDIO_FOLDER.
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(uri, "Evening Chime", "", AudioItem.Type.FILE));
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "Audio300916");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        return intent;
    }

    /** The type's default is an entry of that kind whose file, in the type's folder, holds the asset. */
    private void assertDefaultIsCopyOf(String asset, int type, String folder, String flag) throws Exception {
        // If no default is set, the query URI is null. Both the cursor and the asset stream are
        // closed by try-with-resources.
        try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                null, null, null, null);
                InputStream in = app.getAssets().open("Audio300916/" + asset)) {
            assertTrue(row.moveToFirst());
            // The DATA column holds the copy's file path. Its parent folder must be the type's
            // public folder, for example Environment.DIRECTORY_RINGTONES.
            File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertEquals(folder, copy.getParentFile().getName());
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
            // The row must carry the flag of its own kind, for example IS_RINGTONE = 1 for a
            // ringtone.
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flag)));
        }
    }

    @Test
    public void serviceCopiesTheAssetAndMakesItTheDefaultOfEachType() throws Exception {
        int[] types = {RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM};
        // The same asset is set once for each of the three types. Each pass checks the broadcast,
        // the folder, the file contents and the flag.
        for (int i = 0; i < types.length; i++) {
            assertEquals(SERVICE + "RINGTONE_SET", runService(setIntent("track2.wav", types[i])));
            assertDefaultIsCopyOf("track2.wav", types[i], folders[i], flags[i]);
        }
    }

    @Test
    public void serviceReportsAMissingAssetAndLeavesTheDefault() {
        assertEquals(SERVICE + "ERROR", runService(setIntent("missing.wav", RINGTONE)));
        // This is the only broadcast of the test, and its message names the track title.
        assertTrue(answers.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE").contains("Evening Chime"));
        // No default was set beforehand, so it must still be null after the failure.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RINGTONE));
    }

    private void openScreen() {
        screen = AppHost.start(Audio300916.class);
        // Services started while the screen opened are cleared, so getNextStartedService later
        // returns only what the permission flow starts.
        shadowOf(screen).clearStartedServices();
    }

    @After
    public void closeScreen() {
        // Service-only tests never open a screen, so there is nothing to stop.
        if (screen != null) {
            AppHost.stop();
        }
    }

    private void canWriteSettings(boolean granted) {
        // Sets the WRITE_SETTINGS app op for this process's uid and package. MODE_ERRORED counts
        // as not granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void choose(int group, int track) {
        // The item id is used as the track index and the group id as the action, matching how the
        // screen reads context menu choices.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs the work the dialog button posted before the test checks
        // what was started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerStorage(int requestCode, boolean grant) {
        var request = shadowOf(screen).getLastRequestedPermission();
        // In the tests shown, the request code equals the chosen group: 1 for a ringtone, 3 for an
        // alarm.
        assertEquals(requestCode, request.requestCode);
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (grant) {
            // On grant, both the shadow's permission state and the result array agree, so the
            // screen sees the grant whichever one it checks.
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        screen.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void ringtoneGoesThroughBothPermissionsThenTheTrackIsTheRingtone() throws Exception {
        openScreen();
        canWriteSettings(false);
        choose(1, 0);
        // Write settings is denied, so choosing ringtone shows a dialog. Its positive button opens
        // ACTION_MANAGE_WRITE_SETTINGS with request code 50.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        var settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        canWriteSettings(true);
        // The result is RESULT_CANCELED, yet the flow goes on to the storage request. This shows
        // the screen rechecks the app op, now allowed, rather than the result code.
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
        answerStorage(1, true);
        // The screen's intent carries track 0, whose asset is track1.wav, so the new ringtone must
        // be a copy of that file.
        assertEquals(SERVICE + "RINGTONE_SET", runService(shadowOf(screen).getNextStartedService()));
        assertDefaultIsCopyOf("track1.wav", RINGTONE, Environment.DIRECTORY_RINGTONES, IS_RINGTONE);
    }

    @Test
    public void refusingEitherPermissionStartsNothing() {
        openScreen();
        canWriteSettings(false);
        choose(1, 0);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // The negative button opens no settings screen.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        choose(2, 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        // Even with RESULT_OK the app op is still errored, so no storage permission is requested.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        canWriteSettings(true);
        choose(3, 0);
        answerStorage(3, false);
        // Storage is denied for the alarm, so no service starts.
        assertNull(shadowOf(screen).getNextStartedService());
    }

    @Test
    public void unsuitableTracksAndDevicesGetAToast() {
        // Storage is granted up front, so each choice stops at its own check instead of at a
        // permission request.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        openScreen();
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).type = AudioItem.Type.LIVE_STREAM;
        choose(2, 0);
        assertToast(R.string.unable_to_set_live_stream, R.string.notification_sound);
        // A device with no phone type is refused a ringtone, here for track 1.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 1);
        assertToast(R.string.unable_to_set_ringtone_on_wifi, R.string.ringtone);
        // With storage removed, an alarm sound is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(3, 0);
        assertToast(R.string.unable_to_set_no_external_storage, R.string.alarm_sound);
        // None of the three refusals started a service.
        assertNull(shadowOf(screen).getNextStartedService());
    }

    private void assertToast(int message, int soundName) {
        // Each message is formatted with the sound's name, for example
        // unable_to_set_ringtone_on_wifi with the ringtone string.
        assertEquals(app.getString(message, app.getString(soundName)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackTitle() {
        openScreen();
        // Group 4 shares directly, with no dialog or permission step.
        choose(4, 0);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, "Morning Tone"), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
