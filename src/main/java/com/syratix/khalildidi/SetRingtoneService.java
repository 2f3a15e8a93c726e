/*
 * Runs one request per intent on the IntentService worker thread. The type picks the shared folder
 * and the file is named after the episode uri. open picks the source stream, and copy drains it
 * into the file and closes both streams. register then replaces any media-store row for that path,
 * and the returned content uri becomes the system default for the type. Every step can throw, and
 * any exception turns the reply into ERROR, so the caller always gets exactly one broadcast per
 * request.
 */
package com.syratix.khalildidi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes an episode the default ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2
 * or 4, as RingtoneManager numbers them). The episode, a bundled asset, a file on the device or
 * a remote file, is copied into the shared Ringtones, Notifications or Alarms folder and
 * registered with the media store. Answers with a local RINGTONE_SET broadcast, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.syratix.khalildidi.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.syratix.khalildidi.SetRingtoneService.AUDIO_FOLDER");
        // With no type extra the episode becomes the phone ringtone.
        int type = intent.getIntExtra("com.syratix.khalildidi.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // The success action is set first and is replaced only in the catch block, so reaching the
        // broadcast without an exception means every step finished.
        String action = "com.syratix.khalildidi.SetRingtoneService.RINGTONE_SET";
        try {
            File dir = Environment.getExternalStoragePublicDirectory(sharedFolder(type));
            dir.mkdirs();
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            copy(open(item, folder), file);
            Uri uri = register(file, item.title, type);
            // insert returns null when the media store refuses the row; without a uri there is
            // nothing to make the default, so this counts as a failure.
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
            // Writes the system setting for this type, so the choice outlives the app.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            e.printStackTrace();
            action = "com.syratix.khalildidi.SetRingtoneService.ERROR";
        }
        Intent reply = new Intent(action);
        // The local broadcast carries CATEGORY_DEFAULT, so a receiver's filter must match that
        // category as well as the action.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Any type other than notification or alarm, for example RingtoneManager.TYPE_ALL (7), is
     * copied into Ringtones.
     */
    private static String sharedFolder(int type) {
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
     * Assets are read from the playlist folder when one is set, as the list screen opens them.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String name = item.uri;
            if (folder != null && !"".equals(folder)) {
                // With folder "podcasts" and uri "ep1.mp3" the asset opened is "podcasts/ep1.mp3";
                // a null or empty folder leaves the name as it is.
                name = folder + "/" + name;
            }
            return getAssets().open(name);
        } else if (item.isLocalFile()) {
            // A local item's uri is a file uri, and only its path part is opened.
            return new FileInputStream(Uri.parse(item.uri).getPath());
        } else {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Timeouts of 30 s to connect and 60 s between reads, so a stalled server ends in
            // ERROR instead of holding up the worker thread.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            return connection.getInputStream();
        }
    }

    /**
     * Takes ownership of in: both streams are closed whether or not the copy succeeds, the output
     * first.
     */
    private static void copy(InputStream in, File to) throws IOException {
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the loop; an empty source
                // leaves an empty file.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Adds the copy to the media store as a sound of the given type only. An entry left by an
     * earlier copy to the same path is removed first.
     */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        // Exactly one of the three flags is true for the three known types; each flag is stored as
        // a boolean column.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // Deleting by the DATA path first keeps repeated requests for the same file from adding
        // another row for it.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
