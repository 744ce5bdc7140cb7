/*
 * Runs each intent on IntentService's worker thread, one at a time. setDefault works out the
 * target directory from the ringtone type and copies the track there, from the app's assets or
 * from its URL. It then inserts a media-store row flagged for that one type and makes the new
 * row's URI the default sound. Any IOException or RuntimeException along the way ends in a local
 * broadcast named PREFIX + "ERROR"; otherwise the broadcast is PREFIX + "RINGTONE_SET". Both
 * broadcasts carry all the request's extras, so a receiver can tell which track and type the
 * answer belongs to.
 */
package com.welbera.terbaru;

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
 * Copies a track into the public Ringtones, Notifications or Alarms directory, registers it with
 * the media store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The extra keys and the result actions are all built from this prefix, for example PREFIX +
     * "RINGTONE_TYPE".
     */
    private static final String PREFIX = "com.welbera.terbaru.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays "ERROR" unless setDefault returns normally.
        String result = "ERROR";
        try {
            setDefault((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                    intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                    intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, including RINGTONE_TYPE, into the result.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setDefault(AudioItem item, String folder, int type) throws IOException {
        // Nothing is written for an absent item, a null uri or a live stream; the IOException
        // turns into the ERROR broadcast.
        if (item == null || item.uri == null || item.type.isLiveStream()) {
            throw new IOException("No track to set");
        }
        // TYPE_NOTIFICATION maps to Notifications and TYPE_ALARM to Alarms. Every other value,
        // TYPE_RINGTONE included, maps to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name);
        // Asset paths are relative to the assets root. With folder "audio" and uri "a.mp3" the
        // path becomes "audio/a.mp3"; a null or empty folder uses the uri alone.
        copy(item.isAsset() ? getAssets().open(folder == null || folder.length() == 0
                ? item.uri : folder + "/" + item.uri) : new URL(item.uri).openStream(), file);

        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag that matches the requested type is set true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // A null insert result means no row was made, so no default can be set.
        if (uri == null) {
            throw new IOException("The media store refused " + file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Always closes the input stream, even on failure. The output is closed before the input.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            in.close();
        }
    }
}
