/*
 * Stores each library entry as a serialized record named after its image file, and rebuilds the
 * library by reading every record in the files directory. getIIsWithDate turns those records into
 * the date-grouped list that LibraryAdapter shows and PreviewActivity indexes into.
 * saveCurrentImage is the path a captured JPEG takes: image file, name, thumbnail, then record.
 * The other helpers share files through FileProvider URIs, copy files to public storage, play
 * sounds, check IPv4 text and clear the editor's undo files.
 */
package com.Zenritro.Roscopei2000.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.Zenritro.Roscopei2000.Components.DrawingView;
import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The library's storage and the app's shared helpers. Each library entry is a record file
 * (RECORD_EXTENSION) beside its image, thumbnail and audio files in the app's files directory.
 */
public class Toni {
    private static final String TAG = Toni.class.getSimpleName();
    private static final String RECORD_EXTENSION = ".ii";
    public static final String FILE_PROVIDER_AUTHORITY = "com.Zenritro.Roscopei2000.fileprovider";
    /**
     * Thumbnail size in pixels; genThumbnail stretches to it without keeping the aspect ratio.
     */
    public static final int ThumbWidth = 64;
    public static final int ThumbHeight = 48;

    public static String recordName(ro2kimageinfo ii) {
        // Example: the image abc.jpg has the record abc.jpg.ii, and saving the same entry again
        // overwrites it.
        return ii.fileURL + RECORD_EXTENSION;
    }

    public static void saveII(Context context, ro2kimageinfo ii) {
        // MODE_PRIVATE replaces any existing record; errors are only logged, so the caller is not
        // told of a failed save.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(recordName(ii), Context.MODE_PRIVATE))) {
            out.writeObject(ii);
        } catch (IOException e) {
            Log.e(TAG, "Exception saving entry: ", e);
        }
    }

    public static ArrayList<ro2kimageinfo> getIIs(Context context) {
        ArrayList<ro2kimageinfo> iis = new ArrayList<>();
        File[] files = context.getFilesDir().listFiles();
        if (files == null)
            return iis;
        for (File file : files) {
            // Only record files are read; images, thumbnails and audio in the same directory are
            // skipped.
            if (!file.getName().endsWith(RECORD_EXTENSION))
                continue;
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                iis.add((ro2kimageinfo) in.readObject());
            } catch (Exception e) {
                // An unreadable record is logged and left out, so one bad file does not hide the
                // rest.
                Log.e(TAG, "Exception reading entry " + file.getName() + ": ", e);
            }
        }
        return iis;
    }

    /**
     * The entries newest first, each day's entries after a Date header holding the day.
     */
    public static ArrayList<Object> getIIsWithDate(Context context) {
        ArrayList<ro2kimageinfo> iis = getIIs(context);
        Collections.sort(iis, new Comparator<ro2kimageinfo>() {
            @Override
            public int compare(ro2kimageinfo a, ro2kimageinfo b) {
                // Newest first; every entry must have a creationDate.
                return b.creationDate.compareTo(a.creationDate);
            }
        });
        ArrayList<Object> result = new ArrayList<>();
        Date lastDay = null;
        for (ro2kimageinfo ii : iis) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(ii.creationDate);
            // Truncating to local midnight gives the day key, and because the list is sorted each
            // day gets exactly one header. Example: two entries today and one yesterday give
            // [today, e1, e2, yesterday, e3].
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if (!cal.getTime().equals(lastDay)) {
                lastDay = cal.getTime();
                result.add(lastDay);
            }
            result.add(ii);
        }
        return result;
    }

    public static String getUniqueFileName(String ext) {
        // A random UUID makes name clashes between stored files practically impossible.
        return UUID.randomUUID().toString() + "." + ext;
    }

    /**
     * The prefix with the lowest number that no entry's name uses yet, e.g. IMG_0003.jpg.
     */
    public static String getNewName(Activity activity, String prefix, String ext) {
        ArrayList<String> names = new ArrayList<>();
        for (ro2kimageinfo ii : getIIs(activity))
            names.add(ii.name);
        int number = 1;
        // Example: with IMG_0001.jpg and IMG_0002.jpg taken, the loop stops at 3. Numbers are
        // padded to four digits, and a name must match exactly, extension included.
        while (names.contains(String.format("%s_%04d.%s", prefix, number, ext)))
            number++;
        return String.format("%s_%04d.%s", prefix, number, ext);
    }

    public static void saveCurrentImage(Activity activity, byte[] data, int length, Location location, String comment) {
        ro2kimageinfo ii = new ro2kimageinfo();
        // The file is stored under a random name; the name shown to the user is kept separately.
        ii.fileURL = getUniqueFileName("jpg");
        try (OutputStream out = activity.openFileOutput(ii.fileURL, Context.MODE_PRIVATE)) {
            out.write(data, 0, length);
        } catch (IOException e) {
            Log.e(TAG, "Exception saving image: ", e);
            // Without the image, no name, thumbnail or record is made.
            return;
        }
        // Computed before the record exists, so the new entry does not count against itself.
        ii.name = getNewName(activity, activity.getString(R.string.photo_file_prefix), "jpg");
        ii.creationDate = new Date();
        ii.userDescription = comment;
        if (location != null) {
            ii.hasLocation = true;
            ii.longitude = location.getLongitude();
            ii.latitude = location.getLatitude();
        }
        // Must come after the image is written, because genThumbnail decodes it, and before
        // saveII, so the record holds thumbnailURL.
        genThumbnail(activity, ii, null);
        saveII(activity, ii);
    }

    /**
     * Stores bm, or without it the entry's image scaled to ThumbWidth x ThumbHeight, as the
     * entry's thumbnail.
     */
    public static void genThumbnail(Context context, ro2kimageinfo ii, Bitmap bm) {
        if (bm == null) {
            Bitmap image = BitmapFactory.decodeFile(context.getFilesDir() + "/" + ii.fileURL);
            // An undecodable image gets no thumbnail, and thumbnailURL stays null, which the
            // library shows as an empty image.
            if (image == null)
                return;
            bm = Bitmap.createScaledBitmap(image, ThumbWidth, ThumbHeight, true);
        }
        String name = getUniqueFileName("png");
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            // Set only after a successful write.
            ii.thumbnailURL = name;
        } catch (IOException e) {
            Log.e(TAG, "Exception saving thumbnail: ", e);
        }
    }

    /**
     * A copy of first with second drawn over its centre.
     */
    public static Bitmap OverlayBmps(Bitmap first, Bitmap second) {
        Bitmap result = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(first, 0, 0, null);
        // Example: a 100x80 first and a 60x40 second give the offset (20, 20), and equal sizes
        // give (0, 0). The result keeps first's size, so the edges of a larger second are cut off.
        canvas.drawBitmap(second, (first.getWidth() - second.getWidth()) / 2f, (first.getHeight() - second.getHeight()) / 2f, null);
        return result;
    }

    public static void PlaySound(Activity activity, int resId) {
        MediaPlayer player = MediaPlayer.create(activity, resId);
        // create returns null when the sound cannot be prepared, and then nothing plays.
        if (player == null)
            return;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Releasing on completion frees the player, since no reference to it is kept.
                mp.release();
            }
        });
        player.start();
    }

    public static boolean isValidIP(String ip) {
        return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    public static void copyFile(String source, String destination) {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at the end of the file, which ends the loop.
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
        } catch (IOException e) {
            // Errors are only logged; the caller is not told.
            Log.e(TAG, "Exception copying " + source + ": ", e);
        }
    }

    public static Uri getUri(Activity activity, File file) {
        // Gives a content URI that another app can open when the intent carries the read grant.
        return FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file);
    }

    public static void shareMultipleFiles(Activity activity, List<ro2kimageinfo> iis) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (ro2kimageinfo ii : iis)
            uris.add(getUri(activity, new File(activity.getFilesDir(), ii.fileURL)));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Shares bm as a JPEG named after name; the file is kept in the cache directory.
     */
    public static void shareBitmap(Activity activity, Bitmap bm, String name) {
        // The last extension is replaced, e.g. VID_0001.avi becomes VID_0001.jpg in the cache
        // directory; the same name overwrites an earlier share.
        File file = new File(activity.getCacheDir(), name.replaceAll("\\.\\w+$", "") + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // Saved as JPEG at quality 90, so any transparency is lost.
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "Exception saving shared image: ", e);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, getUri(activity, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Copies each entry's file to the public pictures directory under the entry's name.
     */
    public static void copyMultipleFilesToPublicDir(Activity activity, List<ro2kimageinfo> iis) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs returns false when the directory already exists, and that result is ignored.
        dir.mkdirs();
        // An existing file of the same name is overwritten.
        for (ro2kimageinfo ii : iis)
            copyFile(activity.getFilesDir() + "/" + ii.fileURL, new File(dir, ii.name).getAbsolutePath());
    }

    /**
     * Deletes the editor's undo steps, which DrawingView keeps in the cache directory.
     */
    public static void clearHistory(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files == null)
            return;
        for (File file : files) {
            // Every cache file with the history prefix is deleted, so the next editing session
            // starts again from step 0.
            if (file.getName().startsWith(DrawingView.HISTORY_PREFIX))
                file.delete();
        }
    }
}
