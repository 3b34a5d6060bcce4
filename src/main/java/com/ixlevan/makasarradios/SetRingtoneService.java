/*
 * Each intent is handled in turn on the IntentService's worker thread. onHandleIntent rejects a
 * missing item, a live or untyped one, or unmounted storage, in that order, and only the first
 * failing check is reported. Otherwise openTrack chooses the byte source, saveSound copies those
 * bytes and creates the MediaStore row, and the row's uri becomes the default for the chosen type.
 * Every outcome leaves through send as a local broadcast.
 */
package com.ixlevan.makasarradios;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets an on-demand track (an asset, or a file at a local path or a remote address) as the
 * ringtone, notification sound or alarm sound: copies it into the shared storage's folder for that
 * kind of sound, registered with the MediaStore, and makes it the default. A live stream is
 * refused. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.ixlevan.makasarradios.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.ixlevan.makasarradios.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.ixlevan.makasarradios.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlevan.makasarradios.extra.ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.ixlevan.makasarradios.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.ixlevan.makasarradios.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra means TYPE_RINGTONE; any value other than ALARM or NOTIFICATION is also
        // named and filed as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        if (item == null || item.url == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
        } else if (item.type == null || item.type.isLive()) {
            broadcastError(getString(R.string.unable_to_set_live_stream, typeName));
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            broadcastError(getString(R.string.unable_to_set_no_external_storage, typeName));
        } else {
            // The stream is closed after saving, even on failure. A null uri is raised as an
            // IOException so that it takes the same error broadcast as a failed read or write.
            try (InputStream in = openTrack(item, folder)) {
                Uri uri = saveSound(in, item, type);
                if (uri == null)
                    throw new IOException("The MediaStore did not take " + item.url);
                // Any RuntimeException thrown here, or by the content resolver above, is caught
                // below and becomes the generic unable-to-set message rather than ending the
                // service.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                send(new Intent(BROADCAST_RINGTONE_SET));
            } catch (IOException | RuntimeException e) {
                broadcastError(getString(R.string.unable_to_set_sound, typeName));
            }
        }
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // The folder is prefixed only when it is non-empty: folder "tracks" with url "a.mp3" opens
        // "tracks/a.mp3", while a null or empty folder opens "a.mp3" at the assets root.
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        if (URLUtil.isNetworkUrl(item.url))
            return new URL(item.url).openStream();
        return new FileInputStream(URLUtil.isFileUrl(item.url) ? Uri.parse(item.url).getPath() : item.url);
    }

    /**
     * Writes the track into the shared folder for its kind of sound and registers it with the
     * MediaStore, which on Android 10 and later writes the file itself.
     */
    private Uri saveSound(InputStream in, AudioItem item, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // A network address gets a name guessed from its last path segment; a local path keeps its
        // last path element.
        String fileName = URLUtil.isNetworkUrl(item.url)
                ? URLUtil.guessFileName(item.url, null, null) : new File(item.url).getName();
        // The name is encoded first so that spaces and similar characters don't hide the extension
        // from getFileExtensionFromUrl; an unknown extension gives null, and audio/mpeg is used
        // instead.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.encode(fileName)));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0
                ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag matching the type is true, and IS_MUSIC false keeps the sound out of music
        // listings.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // From Android 10 the row is inserted first and the bytes are written through the
        // provider's stream. If the insert returns null, nothing is copied and the null goes back
        // to onHandleIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                }
            }
            return uri;
        }
        // Before Android 10 the file is written directly, replacing any file of the same name, and
        // the new row points at it through DATA.
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Can't make " + folder);
        File file = new File(folder, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    /**
     * Reads until end of stream and closes neither stream; each caller closes its own.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
    }

    private void broadcastError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        // LocalBroadcastManager requires every category of the intent to appear in the receiver's
        // filter, so receivers must register with CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
