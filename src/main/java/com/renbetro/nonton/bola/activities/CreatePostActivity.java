/*
 * Collects a description and an optional cropped image, then starts the UploadTask service and
 * closes. The service gets the Firestore path, user id, trimmed text, image Uri, current time and
 * an update flag. onCreate fixes the mode once from the intent action, setting path and isUpdate,
 * and an edit prefills the text and the stored image. Picking goes through the cropper activity,
 * whose answer arrives in onActivityResult and replaces imageUri only on success. publish checks
 * that there is something to post, hands off the work and finishes.
 */
package com.renbetro.nonton.bola.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;

import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.models.UpdateMainActivityView;
import com.renbetro.nonton.bola.utils.GlideRequestHelper;
import com.renbetro.nonton.bola.utils.UploadTask;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.greenrobot.eventbus.EventBus;

import java.util.Date;

/**
 * Composes a new post or edits a post or comment, then hands it to the UploadTask service and
 * closes. The intent action picks the mode: "post" (new post), "p_up" (new post that starts with
 * picking a photo), "update_p" (edit posts/itemId) and "update_c" (edit
 * posts/itemId/comments/commentId).
 */
public class CreatePostActivity extends AppCompatActivity {

    private AppCompatEditText descriptionInput;
    private AppCompatImageView imagePreview;
    /**
     * The picked image (a local file from the cropper) or, when editing, the stored image URL.
     * UploadTask uploads only local files and keeps an https URL as it is.
     */
    private Uri imageUri;
    /**
     * New posts name the posts collection; edits name the edited document itself.
     */
    private String path;
    /**
     * Read from the user_id extra and passed to UploadTask unchanged; it is null when the extra is
     * absent.
     */
    private String userId;
    /**
     * Set in onCreate together with path and sent as is_update.
     */
    private boolean isUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);

        descriptionInput = findViewById(R.id.createPostText);
        imagePreview = findViewById(R.id.createPostImage);
        AppCompatButton pickImageButton = findViewById(R.id.createPostPickImage);
        AppCompatButton postButton = findViewById(R.id.createPostButton);

        String action = getIntent().getAction();
        userId = getIntent().getStringExtra("user_id");

        // Any other action, including none, takes the new-post branch.
        if ("update_p".equals(action) || "update_c".equals(action)) {
            isUpdate = true;
            // Example: itemId abc gives posts/abc for a post, and with commentId c1 it gives
            // posts/abc/comments/c1 for a comment.
            path = getString(R.string.posts) + "/" + getIntent().getStringExtra(getString(R.string.itemId));
            if ("update_c".equals(action)) {
                path = path + "/" + getString(R.string.comments) + "/" + getIntent().getStringExtra(getString(R.string.commentId));
                setTitle(R.string.create_post_edit_comment_title);
            } else {
                setTitle(R.string.create_post_edit_post_title);
            }
            // The current text and image come in as the desc and uri extras. Without uri, the
            // preview stays hidden and imageUri stays null.
            descriptionInput.setText(getIntent().getStringExtra("desc"));
            String uri = getIntent().getStringExtra("uri");
            if (uri != null) {
                imageUri = Uri.parse(uri);
                imagePreview.setVisibility(View.VISIBLE);
                // Glide loads the stored URL string directly, while imageUri keeps the parsed form
                // for publish.
                GlideRequestHelper.getRequestManager(this).load(uri).into(imagePreview);
            }
        } else {
            isUpdate = false;
            path = getString(R.string.posts);
            setTitle(R.string.create_post_title);
            // A photo post opens the picker at once; a recreated screen keeps what was picked.
            if ("p_up".equals(action) && savedInstanceState == null) {
                pickImage(pickImageButton);
            }
        }

        pickImageButton.setOnClickListener(this::pickImage);
        postButton.setOnClickListener(this::publish);
    }

    /**
     * Opens the image cropper, the same picker Profile uses; its result arrives with request code
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void pickImage(View view) {
        // Can be called from onCreate; a screen that is already going away does not start the
        // cropper.
        if (isDestroyed() || isFinishing()) return;
        CropImage.ActivityBuilder cropImage = CropImage.activity();
        cropImage.setGuidelines(CropImageView.Guidelines.ON);
        cropImage.start(this);
    }

    /**
     * Passes the post to UploadTask with the extras it reads and tells MainActivity that
     * publishing has started (status 0). UploadTask reports the result itself.
     */
    private void publish(View view) {
        // A null Editable counts as empty text, and the text is trimmed before both the check and
        // the extra.
        String description = descriptionInput.getText() == null ? "" : descriptionInput.getText().toString().trim();
        // Example: blank text with an image passes, text with no image passes, and blank text with
        // no image only shows the toast.
        if (description.isEmpty() && imageUri == null) {
            Toast.makeText(this, R.string.create_post_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, UploadTask.class)
                .putExtra("path", path)
                .putExtra("user_id", userId)
                .putExtra("description", description)
                .putExtra("attachment", imageUri)
                .putExtra("time_posted", new Date())
                .putExtra("is_update", isUpdate);
        // Started before finish(), so the upload is left to the service rather than to this
        // screen.
        startService(intent);
        EventBus.getDefault().post(new UpdateMainActivityView(0));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) { //for ImageCropper
            // The result is read before the result code check, but it is used only on success or
            // on the cropper's error code.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // A cancelled pick keeps the image shown before.
                imageUri = result.getUri();
                // The preview shows the cropped file and becomes visible on a first pick.
                GlideRequestHelper.getRequestManager(this).load(imageUri).into(imagePreview);
                imagePreview.setVisibility(View.VISIBLE);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Any other result code, such as a cancel, changes nothing.
                Toast.makeText(this, "Error: " + result.getError().getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
