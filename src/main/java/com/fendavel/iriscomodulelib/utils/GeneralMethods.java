/*
 * Static helpers for images taken from content or file URIs, for mapping server error codes and
 * strings to localized messages, and for a few small storage checks. Image loading goes URI → file
 * path (first the URI's own path, then the MediaStore DATA column via getImagePathFromURI) →
 * decodeFile, which downsamples the image before it becomes a BitmapDrawable for a Button, an
 * ImageView or the caller. No state is shared except the log tag. The error helpers pick a string
 * resource per code or message text, and check connectivity only for the server-unreachable and
 * fallback cases.
 */
package com.fendavel.iriscomodulelib.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.homeguard.R;
import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.wuws.model.KeyVal;
import com.fendavel.irisco.wuws.model.Result;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class GeneralMethods {

    private static final String TAG = "GeneralMethods";

    /**
     * Crops 50 px off the left and right edges and scales by newWidth/width and newHeight/height,
     * both taken from the uncropped size. For example, a 400x200 source with newWidth 200 and
     * newHeight 100 gives a scale of 0.5 on both axes; the 300x200 crop then becomes 150x100. The
     * source must be wider than 100 px, or the crop width is zero or negative and createBitmap
     * throws.
     */
    public static Drawable getResizedBitmap(Context context, Drawable drawable, int newHeight, int newWidth) {

        Bitmap bitmap = drawableToBitmap(drawable);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Crop 50px from each horizontal side
        float x = 50;
        float y = 0;
        float w = width - 100;
        float h = height - 0;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale((float) newWidth / width, (float) newHeight / height);

        // The last argument, false, turns off bilinear filtering while the matrix is applied.
        bitmap = Bitmap.createBitmap(bitmap, (int) x, (int) y, (int) w, (int) h, matrix, false);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * A BitmapDrawable returns its own backing bitmap, so changes to the result also show in the
     * drawable. Any other drawable is drawn onto a new ARGB_8888 bitmap at its intrinsic size,
     * which must be positive.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the full canvas so the drawable fills the bitmap rather than drawing
        // at whatever bounds it had before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    //Decodes image and scales it to reduce memory consumption
    public static Bitmap decodeFile(File f) {
        // Returns null if the file cannot be opened or read, and prints the stack trace only in
        // debug builds.
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions into o.outWidth and o.outHeight, without
            // allocating pixels.
            o.inJustDecodeBounds = true;
            FileInputStream stream = new FileInputStream(f);
            BitmapFactory.decodeStream(stream, null, o);

            // The new size we want to scale to
            final int REQUIRED_SIZE = 80;

            // Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // Doubles the scale while halving once more would keep both sides at or above 80 px.
            // For a 1000x600 image: scale 2 gives 250x150, still large enough, so scale becomes 4;
            // at scale 4, halving would give 125x75, and 75 < 80, so the loop stops with
            // inSampleSize 4, about 250x150.
            while (true) {
                if (width_tmp / scale / 2 < REQUIRED_SIZE || height_tmp / scale / 2 < REQUIRED_SIZE) {
                    break;
                }
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            // The stream was consumed by the bounds pass, so the file is reopened for the real
            // decode.
            stream.close();
            stream = new FileInputStream(f);

            bitmap = BitmapFactory.decodeStream(stream, null, o2);
            stream.close();
        } catch (Exception e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }

            return null;
        }

        return bitmap;
    }

    /**
     * Wraps d in a single-layer LayerDrawable that rotates by angle degrees around the centre of
     * d's bounds each time it is drawn, leaving the pixels of d unchanged.
     */
    public static LayerDrawable getRotateDrawable(final Drawable d, final float angle) {
        final Drawable[] arD = { d };
        return new LayerDrawable(arD) {
            @Override
            public void draw(final Canvas canvas) {
                // save and restore keep the rotation from affecting whatever is drawn on the
                // canvas afterwards.
                canvas.save();
                canvas.rotate(angle, d.getBounds().width() / 2, d.getBounds().height() / 2);
                super.draw(canvas);
                canvas.restore();
            }
        };
    }

    /**
     * Returns null for a null URI. Otherwise it returns the DATA column of the first row when the
     * resolver provides one, or the URI's own path when the query fails, returns no cursor, lacks
     * the column or has no rows.
     */
    public static String getImagePathFromURI(Context context, Uri contentUri) {
       if (contentUri == null) {
           return null;
       }

       // The fallback value, kept if any later step fails.
       String imagePath = contentUri.getPath();

        try {
            // Resolve the file path through the content resolver
            String[] proj = { MediaStore.Images.Media.DATA };
            ContentResolver content = context.getContentResolver();

            Cursor cursor = content.query(contentUri, proj, null, null, null);
            if (cursor != null) {

                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex returns -1 when the column is absent.
                if ((column_index != -1) && (column_index < cursor.getColumnCount())) {
                    if (cursor.moveToFirst()) {
                        imagePath = cursor.getString(column_index);
                    }
                }

                cursor.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return imagePath;
    }

    /**
     * Sets the decoded image as a Button's background or as an ImageView's image. Other view
     * types, a null URI or an undecodable image leave the view unchanged.
     */
    public static void setImageOnUserButton(Context context, View v, Uri contentUri) {
        if (contentUri == null) {
            return;
        }

        // The URI path is tried first and works for file URIs. For content URIs the decode fails
        // and the MediaStore lookup is used instead.
        Bitmap bm = decodeFile(new File(contentUri.getPath()));
        if (bm == null) {
            // Fall back to the path resolved through the content resolver
            try {
                // If this returns null, new File(null) throws NullPointerException, which the
                // catch turns into a silent return.
                String imagePath = getImagePathFromURI(context, contentUri);
                bm = decodeFile(new File(imagePath));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (bm == null) {
                return;
            }
        }

        Drawable d = new BitmapDrawable(context.getResources(), bm);

        if (v instanceof Button) {
            // setBackground exists only from Jelly Bean on, so older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                v.setBackgroundDrawable(d);
            }
            else {
                v.setBackground(d);
            }
        }
        else if (v instanceof ImageView) {
            ImageView imageView = (ImageView) v;
            imageView.setImageDrawable(d);
        }
    }

    /**
     * Same two-step lookup as setImageOnUserButton, but returns the drawable, or null when the URI
     * is null or no image could be decoded.
     */
    public static Drawable getImage(Context context, Uri contentUri) {
        if (contentUri == null) {
            return null;
        }

        Bitmap bm = decodeFile(new File(contentUri.getPath()));
        if (bm == null) {
            // Fall back to the path resolved through the content resolver
            try {
                String imagePath = getImagePathFromURI(context, contentUri);
                bm = decodeFile(new File(imagePath));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            if (bm == null) {
                return null;
            }
        }

        return new BitmapDrawable(context.getResources(), bm);
    }

    /**
     * Works only when the URI's path is a real file path. A missing file is ignored and a failed
     * delete is just logged, so callers get no failure signal.
     */
    public static void deleteFileFromUri(Uri contentUri) {
        if (contentUri == null) {
            return;
        }

        File file = new File(contentUri.getPath());
        if (!file.exists()) {
            return;
        }

        boolean deleted = file.delete();
        if (!deleted) {
            LogDebug.i(TAG, "Could not delete file, uri=" + contentUri);
        }
    }



    /**
     * Copies the pairs into a map and skips any pair whose key or value is null. For a repeated
     * key, the later pair's value wins. The list itself must not be null.
     */
    public static HashMap<String, String> getMapFromArrayOfKVPair(ArrayList<KeyVal> pairs) {
        HashMap<String, String> hash = new HashMap<String, String>();

        for (int i = 0; i < pairs.size(); i++) {
            KeyVal pair = pairs.get(i);

            if (pair.getKey() != null && pair.getVal() != null) {
                hash.put(pair.getKey(), pair.getVal());
            }
        }

        return hash;
    }

    /**
     * Builds the same map as getMapFromArrayOfKVPair, with the same skipping and the same rule
     * that a later duplicate wins.
     */
    public static HashMap<String, String> getMapFromKeyVal(ArrayList<KeyVal> pairs) {
        HashMap<String, String> hash = new HashMap<String, String>();

        for (int i = 0; i < pairs.size(); i++) {
            KeyVal pair = pairs.get(i);

            if (pair.getKey() != null && pair.getVal() != null) {
                hash.put(pair.getKey(), pair.getVal());
            }
        }

        return hash;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount or absent storage returns false.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Maps a result code to a localized message. A null context is replaced by
     * ConstantsRisco.getActivity() before any lookup.
     */
    public static String stringFromTASError(Context context, int errorCode){
        String errorString = null;

        if (context == null) {
            context = ConstantsRisco.getActivity();
        }

        switch (errorCode){
            case Result.ASCPCommandTimedOut:
            case Result.ASCMResponseTimeOut:
                errorString = context.getString(R.string.server_panel_timeot_error);
                break;
            case Result.ASCPAuthRejectedRequest:
                errorString = context.getString(R.string.enter_correct_pincode);
                break;
            case Result.ASReceiveTimeout:
                errorString = context.getString(R.string.panel_temporary_disconnected_error);
                break;
            case Result.ASCPLostConnection:
                errorString = context.getString(R.string.panel_offline_error);
                break;
            case Result.ASCPSyncRejectedRequest:
                errorString = context.getString(R.string.two_users_simultaneously_error);
                break;
            case Result.ASFuncDisabledByUserProfile:
                errorString = context.getString(R.string.function_disabled_error);
                break;
            case Result.ASMSDEventExpired:
                errorString = context.getString(R.string.ms_event_expired_error);
                break;
            case Result.ASMSDEventReportFailed:
                errorString = context.getString(R.string.ms_report_error);
                break;
            case Result.ASCPRejectedRequest:
                errorString = context.getString(R.string.system_reject_error);
                break;
            // If the context is still null here, control falls through to default, which also
            // skips its work, so the method returns null.
            case Result.ServerUnreachable:
                if ( context != null ) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo                  networkInfo          = connectivityManager.getActiveNetworkInfo();
                    boolean                      hasActiveNetwork     = networkInfo != null && networkInfo.isConnectedOrConnecting();
                    if (!hasActiveNetwork) {
                        errorString = context.getString(R.string.no_network_error, errorCode);
                    } else {
                        errorString = context.getString(R.string.error_server_unreachable, errorCode);
                    }

                    break;
                }

            default:

                // Any unlisted code gets the no-network message when there is no active or
                // connecting network, and otherwise a generic message that includes the code.
                if ( context != null ) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    boolean hasActiveNetwork = networkInfo != null && networkInfo.isConnectedOrConnecting();
                    if (!hasActiveNetwork) {
                        errorString = context.getString(R.string.no_network_error, errorCode);
                    } else {
                        // -1 means no specific code, so the message without a number is used.
                        if (errorCode == -1) {
                            // Without code
                            errorString = context.getString(R.string.general_error_message_no_error_code);
                        } else {
                            errorString = context.getString(R.string.general_error_message, errorCode);
                        }
                    }
                }

        }
        return errorString;
    }

    /**
     * Returns the generic no-code message for null input. Messages containing "401" or the
     * authentication-challenge text become a credential message. Any other text is returned
     * unchanged.
     */
    public static String stringFromErrorString(Context context, String errorString) {
        LogDebug.i(TAG, "stringFromErrorString, error=" + errorString);
        if (errorString != null) {
            if (errorString.contains("401") ||
                    errorString.contains("No authentication challenges found")) {

                // On the login screen the failure means wrong credentials. Elsewhere the user is
                // asked to log in again.
                if (context instanceof LoginActivity) {
                    errorString = context.getString(R.string.wrong_credentials_message);
                }
                else {
                    errorString = context.getString(R.string.please_re_login_to_verify_your_password);
                }
            }
        } else {
            errorString = context.getString(R.string.general_error_message_no_error_code);
        }

        return errorString;
    }
}
