// Stand-in for Android Image Cropper's CropImageView (com.theartofdev.edmodo.cropper), which no
// registry here serves: the app uses only its Guidelines option and its CropResult.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public class CropImageView {

    private CropImageView() {
    }

    /**
     * Only ON here; the library's Guidelines also has OFF and ON_TOUCH.
     */
    public enum Guidelines {
        ON
    }

    public static class CropResult {

        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        /** Why the crop failed, with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE; otherwise null. */
        public Exception getError() {
            return error;
        }
    }
}
