/*
 * Each request runs on the IntentService worker thread, one at a time. onHandleIntent opens the
 * track as a stream, from the network when it has a shareable URI or from the app's assets
 * otherwise. It then hands the stream to saveSound and sets the returned MediaStore entry as the
 * default for the requested type. saveSound chooses the folder with getDirectoryName and the MIME
 * type with getMimeType, and moves the bytes with copy. Every request ends in exactly one local
 * broadcast, success or error.
 */
package com.lordezo.almoulik;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the ringtone, notification sound or alarm sound: copies it into the public folder
 * for that kind of sound, registers the copy with the MediaStore and sets it as the default.
 * Answers with the local broadcast RINGTONE_SET, or ERROR with a message when a step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixing with the full class name keeps these extras and actions apart from other
     * components' names.
     */
    private static final String PREFIX = "com.lordezo.almoulik.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The type is a RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without the type extra sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        HttpURLConnection connection = null;
        try {
            InputStream in;
            // Shareable items are opened as URLs over HTTP; any other item's uri names a file
            // under folder in the app's assets.
            if (item.hasShareableUri()) {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                in = connection.getInputStream();
            } else {
                in = getAssets().open(folder + "/" + item.uri);
            }
            Uri mediaUri;
            // The stream is closed whether or not saving succeeds; the HTTP connection itself is
            // disconnected in the finally below.
            try (InputStream input = in) {
                // The file name is the last segment of the item's uri, e.g. "sounds/bell.mp3"
                // gives "bell.mp3"; the same name serves for the file, the display name and the
                // MIME lookup.
                mediaUri = saveSound(input, Uri.parse(item.uri).getLastPathSegment(), item.title, type);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, mediaUri);
            answer = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            answer = new Intent(BROADCAST_ERROR);
            answer.putExtra(EXTRA_ERROR_MESSAGE,
                    getString(R.string.unable_to_set_sound, item.title, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, because a filter only matches an
        // intent whose categories it all contains.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Writes the sound into the public folder of its type, registered with the MediaStore as that
     * type, and returns its MediaStore entry. From Android 10 the MediaStore makes the file and
     * the bytes go through the entry; before, the file is written and then registered by path.
     */
    private Uri saveSound(InputStream in, String fileName, String title, int type) throws IOException {
        String directoryName = getDirectoryName(type);
        ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE,
                title != null && title.length() > 0 ? title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        // For the three known types exactly one flag is true; any other type value leaves all
        // three false, while getDirectoryName still files it under ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        Uri mediaUri;
        // From Android 10 on, apps write to shared storage through the MediaStore rather than by
        // file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // The relative path needs a trailing slash, e.g. "Ringtones/".
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName + "/");
            mediaUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider does not take the row.
            if (mediaUri == null) {
                throw new IOException("The media store did not take " + fileName);
            }
            try (OutputStream out = resolver.openOutputStream(mediaUri)) {
                copy(in, out);
            } catch (IOException e) {
                // Removes the half-made entry so a failed copy leaves no partial sound in the
                // MediaStore.
                resolver.delete(mediaUri, null, null);
                throw e;
            }
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            File file = new File(directory, fileName);
            // The result of mkdirs is not checked; when the folder cannot be made,
            // FileOutputStream throws and the error path reports it.
            directory.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            } catch (IOException e) {
                // A failed copy deletes the partial file before the error goes on.
                file.delete();
                throw e;
            }
            // The file is registered by its absolute path only after it has been fully written.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            mediaUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (mediaUri == null) {
                throw new IOException("The media store did not take " + file);
            }
        }
        return mediaUri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until read returns -1; neither stream is closed here, the callers
        // own them.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Any type other than notification or alarm, unknown values included, goes to the ringtones
     * folder.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The type the system knows for the file's extension, else "audio/*".
     */
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
        return mimeType != null ? mimeType : "audio/*";
    }
}
