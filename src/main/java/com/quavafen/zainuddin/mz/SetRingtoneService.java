/*
 * Reads the track, asset folder and sound type from the intent, copies the track with copy(),
 * inserts a media store row built by values() and sets the returned URI as the default for that
 * type. Each step runs only if the one before it succeeded. An exception or a null URI leaves done
 * false, so the reply is the ERROR broadcast. Either reply carries only its action and the default
 * category, with no extras.
 */
package com.quavafen.zainuddin.mz;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the
 * public folder for that kind of sound, adds it to the media store and sets it as the default.
 * Answers with the RINGTONE_SET or the ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.quavafen.zainuddin.mz.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean done = false;
        // Items without a URL, and live items, skip the copy and get the ERROR broadcast.
        if (item != null && item.url != null && !item.type.isLive()) {
            try {
                File file = copy(item, folder, type);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()),
                        values(item, file, type));
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    done = true;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** Copies the asset or remote file into the public folder of the sound type. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't make " + dir);
        }
        // The file is named after the last segment of the URL, so "tones/bell.mp3" gives
        // "bell.mp3". An existing file with that name is overwritten.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        InputStream in;
        // An asset is opened under the folder when one is given: folder "audio" and URL "bell.mp3"
        // open "audio/bell.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else {
            in = new URL(item.url).openStream();
        }
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // read() returns -1 at the end of the stream, which ends the loop.
            while ((n = source.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private static ContentValues values(AudioItem item, File file, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the file extension, and "audio/mpeg" is used when the
        // extension is unknown.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For each of the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }
}
