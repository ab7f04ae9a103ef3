// Stand-in for Android Image Cropper's CropImageActivity (com.theartofdev.edmodo.cropper), which no
// registry here serves: the screen CropImage.ActivityBuilder.start opens. It lets the user pick an
// image (ACTION_GET_CONTENT), cuts the largest centred part with the requested aspect ratio (the
// whole image without one) and hands it back as a JPEG file in the cache folder, as a file uri in
// the result's data; a picked file that is no image comes back with
// CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the error. No crop window is shown.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence title = getIntent().getCharSequenceExtra(Intent.EXTRA_TITLE);
        if (title != null) setTitle(title);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                    PICK_IMAGE_CHOOSER_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_CHOOSER_REQUEST_CODE) return;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
        } else {
            try {
                setResult(RESULT_OK, new Intent().setData(crop(data.getData())));
            } catch (IOException e) {
                setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                        new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_ERROR, e));
            }
        }
        finish();
    }

    private Uri crop(Uri picked) throws IOException {
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(picked)) {
            // The image is decoded as stored, without turning it by its EXIF orientation as the
            // real cropper does, so a photo saved sideways is cut and returned sideways.
            bitmap = in == null ? null : BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) throw new IOException("Failed to load image: " + picked);
        int ratioX = getIntent().getIntExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_RATIO_X, 0);
        int ratioY = getIntent().getIntExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_RATIO_Y, 0);
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (ratioX > 0 && ratioY > 0) {
            if ((long) width * ratioY > (long) height * ratioX) width = height * ratioX / ratioY;
            else height = width * ratioY / ratioX;
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                (bitmap.getHeight() - height) / 2, width, height);
        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
