// Stand-in for Android Image Cropper's CropImageView (com.theartofdev.edmodo.cropper), which no
// registry here serves: the app uses only its Guidelines option and its CropResult.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines {
        ON
    }

    public static class CropResult {

        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }

        // The picker reports no error of its own; a failed pick comes back as RESULT_CANCELED.
        public Exception getError() {
            return null;
        }
    }
}
