// Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry here serves: an
// image view (the app only loads images into it and listens for clicks; no zoom).
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
