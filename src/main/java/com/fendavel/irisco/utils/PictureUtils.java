/*
 * Writes JPEG bitmaps into shared pictures storage and turns recorded video files into MP4 gallery
 * files through a playback SDK. The two image savers share contentValues for the MIME type and
 * timestamps, and saveImageToStream for compression. On Android Q and later they insert a pending
 * MediaStore row under a relative folder, write through the returned URI and then clear the
 * pending flag. On older releases they write a file under RiscoAppEnvironment's directory and
 * register its path. saveVideo copies a file on a worker thread, calls convertToMp4 and reports
 * the outcome on the main thread.
 */
package com.fendavel.irisco.utils;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;

import com.company.PlaySDK.IPlaySDK;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.iriscomodulelib.VideoEventManager;
import com.bribevel.doorbell.LibUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PictureUtils {

    private static final String TAG = "PictureUtils";
    private static final String CONVERTER_TAG = "CONVERTER";

    private PictureUtils() {
    }

    private static PictureUtils utils;

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls create only
     * one.
     */
    public static synchronized PictureUtils getInstance() {
        if (utils == null) {
            utils = new PictureUtils();
        }
        return utils;
    }

    /**
     * Returns false only when the MediaStore insert gives no URI; compression and stream errors
     * propagate to the caller.
     */
    public boolean saveDoorbellImage(Bitmap bitmap, String name) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = contentValues();
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Doorbell");
            // The pending flag keeps the row hidden until the bytes are written; the update below
            // clears it after saveImageToStream has closed the stream.
            values.put(MediaStore.Images.Media.IS_PENDING, true);
            Uri uri = RiscoApplication.getCurrentInstance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                saveImageToStream(bitmap, RiscoApplication.getCurrentInstance().getContentResolver().openOutputStream(uri));
                values.put(MediaStore.Images.Media.IS_PENDING, false);
                RiscoApplication.getCurrentInstance().getContentResolver().update(uri, values, null, null);
                LibUtils.mediaScan(RiscoApplication.getCurrentInstance(), new File(uri.toString()));
                return true;
            }
        } else {
            // On P and earlier this resolves to <external root>/<app name>/<name>, and
            // FileOutputStream overwrites any existing file of that name.
            File myDir = new File(RiscoAppEnvironment.getExternalStorageDirectory().toString() + "/" + RiscoApplication.getCurrentInstance().getResources().getString(R.string.name_of_app));
            if (!myDir.exists()) {
                myDir.mkdirs();
            }
            File file = new File(myDir.getAbsolutePath(), name);
            saveImageToStream(bitmap, new FileOutputStream(file));
            if (file.getAbsolutePath() != null) {
                ContentValues values = contentValues();

                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                RiscoApplication.getCurrentInstance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                LibUtils.mediaScan(RiscoApplication.getCurrentInstance(), file);
                return true;
            }
        }
        return false;
    }

    /**
     * Same flow as saveDoorbellImage, except that the Q+ relative path is Pictures/<app name>, the
     * same folder used on older releases.
     */
    public boolean saveCameraImage(Bitmap bitmap, String name) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = contentValues();
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + RiscoApplication.getCurrentInstance().getResources().getString(R.string.name_of_app));
            values.put(MediaStore.Images.Media.IS_PENDING, true);
            Uri uri = RiscoApplication.getCurrentInstance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                saveImageToStream(bitmap, RiscoApplication.getCurrentInstance().getContentResolver().openOutputStream(uri));
                values.put(MediaStore.Images.Media.IS_PENDING, false);
                RiscoApplication.getCurrentInstance().getContentResolver().update(uri, values, null, null);
                LibUtils.mediaScan(RiscoApplication.getCurrentInstance(), new File(uri.toString()));
                return true;
            }
        } else {
            File myDir = new File(RiscoAppEnvironment.getExternalStorageDirectory().toString() + "/" + RiscoApplication.getCurrentInstance().getResources().getString(R.string.name_of_app));
            if (!myDir.exists()) {
                myDir.mkdirs();
            }
            File file = new File(myDir.getAbsolutePath(), name);
            saveImageToStream(bitmap, new FileOutputStream(file));
            if (file.getAbsolutePath() != null) {
                ContentValues values = contentValues();
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                RiscoApplication.getCurrentInstance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                LibUtils.mediaScan(RiscoApplication.getCurrentInstance(), file);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns at once; the copy and the conversion run on a new thread named saveVideo, and either
     * onsuccess or onerror is posted to the main looper.
     */
    public void saveVideo(File file, File path, Runnable onsuccess, Runnable onerror) {

        Thread thread = new Thread("saveVideo") {
            @Override
            public void run() {
                try {

                    InputStream is = new FileInputStream(file);

                    // Deleting and recreating path means the copy always starts from an empty
                    // target.
                    if (path.exists()) {
                        path.delete();
                    }

                    path.createNewFile();

                    OutputStream os = new FileOutputStream(path);
                    // bytesRead can be smaller than the buffer on the last chunk, so only that
                    // many bytes are written.
                    byte[] buffer = new byte[4096]; // Adjust if you want
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesRead);
                    }
                    os.flush();
                    is.close();
                    os.close();

                } catch (Exception e) {
                    Log.e(TAG, "exception while writing video: ", e);
                    new Handler(Looper.getMainLooper()).post(onerror);
                    return;
                }

                try {
                    // Converts the source file, not the copy at path, and deletes that source when
                    // the MP4 output is non-empty. convertToMp4 catches its own exceptions and
                    // returns early when no port is free, so onsuccess is posted whether or not an
                    // MP4 was produced.
                    convertToMp4(file.getAbsolutePath());
                    new Handler(Looper.getMainLooper()).post(onsuccess);
                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(onerror);
                }
            }
        };
        thread.start();
    }

    /**
     * Feeds the raw file into a PlaySDK stream port and records its playback into a new .mp4
     * gallery file under the app-name folder. The finally block stops recording, stops playback
     * and closes the stream in that order, even when feeding fails. Every exception is logged and
     * swallowed.
     */
    private void convertToMp4(String filePath) {
        try {
            Log.d(CONVERTER_TAG, "convertToMp4 =>");
            File newFileInGallery = VideoEventManager.getNewFileInGallery(RiscoApplication.getCurrentInstance().getString(R.string.name_of_app), "mp4");
            // A port of 0 means none is free; nothing is opened and the source file is kept.
            int playPort = IPlaySDK.PLAYGetFreePort();
            if (playPort == 0) return;
            Log.d(CONVERTER_TAG, "convertToMp4 => playPort " + playPort);
            IPlaySDK.PLAYSetStreamOpenMode(playPort, 1);
            IPlaySDK.PLAYOpenStream(playPort, null, 0, 10 * 1024 * 1024);
            InputStream fis = null;
            try {
                IPlaySDK.PLAYPlay(playPort, (Surface) null);
                IPlaySDK.PLAYStartDataRecord(playPort, newFileInGallery.getAbsolutePath(), 5, null, 0);
                File f = new File(filePath);
                fis = new FileInputStream(f);
                // Input goes in as 102,400-byte blocks with 100 ms between them, so a
                // 1,024,000-byte file takes 10 blocks and about 1 s of pauses. A further 2 s wait
                // follows before the recording is stopped.
                int block = 100 * 1024;
                byte[] data = new byte[block];
                while (fis.available() > 0) {
                    int read = fis.read(data, 0, data.length);
                    if (read <= 0) {
                        Log.d(CONVERTER_TAG, "convertToMp4 => finish");
                        break;
                    } else {
                        Log.d(CONVERTER_TAG, "convertToMp4 => readed " + read);
                    }
                    IPlaySDK.PLAYInputData(playPort, data, read);
                    Thread.sleep(100);
                }
                Thread.sleep(2 * 1000);
            } finally {
                IPlaySDK.PLAYStopDataRecord(playPort);
                IPlaySDK.PLAYStop(playPort);
                IPlaySDK.PLAYCloseStream(playPort);
                if (fis != null) {
                    fis.close();
                }
            }
            // The output length is truncated to whole KB. A 1,023-byte output gives 0 and the
            // source is kept; a 2,048-byte output gives 2 and the source is deleted.
            int size = Integer.parseInt(String.valueOf(newFileInGallery.length() / 1024));
            Log.d(CONVERTER_TAG, "convertToMp4 => finish output size is " + size + " kb");
            if (size > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, both taken from the current
     * time.
     */
    private ContentValues contentValues() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        return values;
    }

    /**
     * Quality 100; closing the stream here is what the Q+ branch relies on before it clears
     * IS_PENDING.
     */
    private void saveImageToStream(Bitmap bitmap, OutputStream outputStream) throws Exception {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        outputStream.close();
    }
}
