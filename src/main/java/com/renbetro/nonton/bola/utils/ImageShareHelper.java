/*
 * Writes a bitmap as a PNG into the shared Pictures folder under the app's name, then opens a
 * share chooser for it. On Android 10 and above it goes through MediaStore with a pending record
 * that is published after writing. On older versions it writes a file directly, asks the media
 * scanner to index it and shares it through a FileProvider URI. Both paths name the file with a
 * random UUID, and caught failures are printed and recorded to Crashlytics rather than thrown.
 */
package com.renbetro.nonton.bola.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renbetro.nonton.bola.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class ImageShareHelper {

    /**
     * Save bitmap and share
     * @param title title
     * @param view view
     * @param bitmap bitmap
     */
    public static void saveBitmapAndShare(String title, View view, Bitmap bitmap) {
        // Q is API 29, where RELATIVE_PATH and IS_PENDING are available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String relativePath = Environment.DIRECTORY_PICTURES + "/" + view.getContext().getString(R.string.app_name);
            OutputStream fos = null;

            ContentValues values = new ContentValues();
            // A random UUID name keeps a new image from overwriting an earlier share.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, UUID.randomUUID().toString() + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // Pending keeps the entry hidden from other apps until it is cleared after writing.
            values.put(MediaStore.Images.Media.IS_PENDING, true);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);

            Uri uri = null;
            try {
                // Save bitmap and add to media
                final ContentResolver resolver = view.getContext().getContentResolver();
                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // insert can return null when the record can't be created, and throwing sends that
                // case into the cleanup below.
                if (uri == null || uri.getPath() == null)
                    throw new IOException("Failed to create new MediaStore record.");
                fos = resolver.openOutputStream(uri);

                if (fos == null)
                    throw new IOException("Failed to get output stream.");
                // compress returns false on failure; PNG is lossless, so the quality value 100 has
                // no effect.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos))
                    throw new IOException("Failed to save bitmap.");

                // Share
                shareImage(title, uri, view);
                // Complete
                values.put(MediaStore.Images.Media.IS_PENDING, false);
                // Clearing IS_PENDING publishes the finished image.
                resolver.update(uri, values, null, null);
            } catch (IOException e) {
                // Removes the half-written record so no pending entry is left behind.
                if (uri != null) {
                    view.getContext().getContentResolver().delete(uri, null, null);
                }
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                // Runs on success and on failure alike, flushing and closing the stream.
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        } else {
            // Do legacy storage
            FileOutputStream fos = null;
            // When external storage isn't mounted, nothing is written or shared.
            String state = Environment.getExternalStorageState();
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES + "/" + view.getContext().getString(R.string.app_name));
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                try {
                    // mkdirs also returns false when the folder already exists, and that case is
                    // not treated as an error.
                    if (folder.mkdirs()) {
                        Log.d("Share Intent", "New folder is created.");
                    }
                    File imgFile = new File(folder, UUID.randomUUID().toString()
                            + ".png");
                    fos = new FileOutputStream(imgFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    // The FileProvider content URI is what gets shared, while the scanner receives
                    // a plain file URI.
                    Uri contentUri = FileProvider.getUriForFile(view.getContext(), "com.renbetro.nonton.bola.provider", imgFile);
                    mediaScanIntent.setData(Uri.fromFile(imgFile));
                    view.getContext().sendBroadcast(mediaScanIntent);
                    shareImage(title, contentUri, view);
                } catch (Exception e) {
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException closeException) {
                            closeException.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(closeException);
                        }
                    }
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a send intent carrying the image URI plus a text line with the title and a store link
     * made from the package name, grants the receiving app URI access, and shows it in a chooser.
     */
    private static void shareImage(String title, Uri contentUri, View view) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_TEXT, title + "\nDownload now Live Sport Streaming By Sample Studio: https://play.google.com/store/apps/details?id=" + view.getContext().getApplicationContext().getPackageName());
        try {
            view.getContext().startActivity(Intent.createChooser(shareIntent, "Share it Via"));
        } catch (Exception exception) {
            // If no activity can be started, the exception message is shown in a short toast.
            Toast.makeText(view.getContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }
}
