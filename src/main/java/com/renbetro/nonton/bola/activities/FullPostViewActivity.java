/*
 * Shows one post full screen from the intent extras, loads the author's avatar and the post image
 * with Glide, and keeps the like and comment counters and the current user's like state live
 * through three Firestore snapshot listeners on the post document's subcollections. Tapping the
 * image shows or hides the overlay. Tapping the like frame reads the user's like document once,
 * then writes or deletes it. The more button opens a context menu for edit, delete and download.
 * Listeners are registered in onCreate and removed in onDestroy; when no post id arrives, onCreate
 * finishes early and leaves them null.
 */
package com.renbetro.nonton.bola.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.utils.DownloadTask;
import com.renbetro.nonton.bola.utils.NumberFormatter;
import com.renbetro.nonton.bola.utils.GlideRequestHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FullPostViewActivity extends AppCompatActivity implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

    /**
     * postPath is built once in onCreate and is the root of every Firestore access below;
     * description and imageUrl are kept so the edit menu item can hand them to CreatePostActivity.
     */
    private String postId, postPath, description, imageUrl;
    private TextSwitcher likesCounter, commentCounter;
    private RelativeLayout immersiveView;
    private String postUserId;
    /**
     * Kept so onDestroy can detach them; likeStatusListener stays null when nobody is signed in,
     * so every removal is null-checked.
     */
    private ListenerRegistration likesListener, commentsListener, likeStatusListener;
    private AppCompatImageView likeButton, likesSmallIcon, commentSmallIcon;
    private AppCompatTextView likeCounterText, commentCounterText, likeLabel;
    private LinearLayoutCompat summaryLayout;

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    private final NumberFormatter numberFormatter = new NumberFormatter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_post_view);

        // Fetching the data which was passed in previous activity through intent
        postId = getIntent().getStringExtra(getString(R.string.itemId));
        String name = getIntent().getStringExtra(getString(R.string.sample_name));
        String time = getIntent().getStringExtra(getString(R.string.time));
        description = getIntent().getStringExtra(getString(R.string.description));
        String userImage = getIntent().getStringExtra(getString(R.string.userImage));
        imageUrl = getIntent().getStringExtra(getString(R.string.image));
        String thumbnailUrl = getIntent().getStringExtra(getString(R.string.thumbnail));
        postUserId = getIntent().getStringExtra(getString(R.string.uid));

        // Without a post id no document path can be built, so the activity closes and the return
        // skips all view setup and listener registration.
        if (postId == null) {
            this.finish();
            return;
        }

        // For a postId of "abc" this yields the posts string resource, a slash, then "abc"; the
        // likes and comments subcollections and the per-user like document all hang off this path.
        postPath = getResources().getString(R.string.posts) + "/" + postId;

        // Initializing view variables
        immersiveView = findViewById(R.id.immersiveView);
        AppCompatImageButton btnMore = findViewById(R.id.btnMore);
        // Registering this activity as the creator means showMoreMenu, which asks immersiveView to
        // show a context menu for the button, ends up in onCreateContextMenu below.
        btnMore.setOnCreateContextMenuListener(this);
        PhotoView image = findViewById(R.id.fullImage);
        likeButton = findViewById(R.id.btnLike);
        likesSmallIcon = findViewById(R.id.likesSmall);
        commentSmallIcon = findViewById(R.id.commentSmall);
        AppCompatTextView userName = findViewById(R.id.userName);
        AppCompatTextView timePosted = findViewById(R.id.timePosted);
        likeLabel = findViewById(R.id.likeTxt);
        FrameLayout likeFrame = findViewById(R.id.likeFrame);
        likeCounterText = findViewById(R.id.likeCounter);
        FrameLayout commentFrame = findViewById(R.id.commentFrame);
        AppCompatTextView descText = findViewById(R.id.descriptionTxt);
        commentCounterText = findViewById(R.id.commentCounter);
        summaryLayout = findViewById(R.id.summaryLinear);
        likesCounter = findViewById(R.id.tsLikesCounter);
        commentCounter = findViewById(R.id.tsCommentCounter);
        CircleImageView profileImage = findViewById(R.id.ivUserProfile);

        // Setting the values to the views
        userName.setText(name);
        timePosted.setText(time);
        userName.setBackground(null);
        timePosted.setBackground(null);
        descText.setText(description);
        Linkify.addLinks(descText, Linkify.ALL);    // Present links in post messages as links in text

        image.setOnClickListener(this::onImageClicked);

        // Load user profile image
        if (userImage != null) {
            // Both listener callbacks return false, so Glide still applies its normal handling:
            // the placeholder stays on failure and the loaded drawable is set on the view on
            // success.
            GlideRequestHelper.getRequestManager(this)
                    .load(userImage)
                    .placeholder(R.drawable.ic_user)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                    Target<Drawable> target,
                                                    boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            return false;
                        }
                    }).into(profileImage);
        } else profileImage.setImageResource(R.drawable.ic_user);

        // Load image ( with thumbnail )
        if (imageUrl != null || thumbnailUrl != null)
            GlideRequestHelper.getRequestManager(this)
                    .load(imageUrl)
                    .thumbnail(GlideRequestHelper.getRequestManager(this)
                            .load(thumbnailUrl))
                    .placeholder(R.drawable.ic_full_image)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .listener(new RequestListener<Drawable>() {
                        // This load runs when either URL is present; the thumbnail request fills
                        // the view from thumbnailUrl until imageUrl arrives, and returning false
                        // from these callbacks leaves display to Glide.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                    Target<Drawable> target,
                                                    boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            return false;
                        }
                    }).into(image);

        /*
          Setting up listener to detect the changes in the number of comments in this post.
         */
        commentsListener = db.document(postPath)
                .collection(getResources().getString(R.string.comments))
                .addSnapshotListener(this::onCommentsChanged);

        /*
          Setting up listener to detect the changes in the number of likes in this post.
         */
        likesListener = db.document(postPath)
                .collection(getResources().getString(R.string.likes))
                .addSnapshotListener(this::onLikesChanged);


        // Listener for changes in status of like for the current user
        if (FirebaseAuth.getInstance().getCurrentUser() != null)
            likeStatusListener = db.document(postPath)
                .collection(getResources().getString(R.string.likes))
                .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .addSnapshotListener(this::onLikeStatusChanged);
                

        // onLikeClicked only writes the like; the button look is updated by the write callbacks
        // and again by the like-status listener.
        likeFrame.setOnClickListener(this::onLikeClicked);

        // The lambda captures the author name read from the intent so the comments screen can show
        // it.
        commentFrame.setOnClickListener(view -> openComments(name, view));

        btnMore.setOnClickListener(this::showMoreMenu);
    }

    /**
     * Any tap on the photo toggles the overlay holding the author, counters and buttons.
     */
    private void onImageClicked(View view) {
        // This function shows and hides the views
        toggleMenuVisibility();
    }

    /**
     * Liking needs a signed-in user whose email is present and not empty; a user without an email
     * gets the same toast as a signed-out one.
     */
    private void onLikeClicked(View v) {
        if( FirebaseAuth.getInstance().getCurrentUser() != null
                && FirebaseAuth.getInstance().getCurrentUser().getEmail() != null
                && !FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
            // Toggle the current user's like status for this post on database
            toggleLike(postPath);

            // Rubber band animation on the like button
            animateView(likeButton, Techniques.RubberBand);
        } else {
            Toast.makeText(this, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On an error the last shown count stays; snapshot.size() counts the comment documents, so
     * each added or removed comment refreshes the text, and any exception from the view update is
     * swallowed.
     */
    private void onCommentsChanged(QuerySnapshot snapshot, FirebaseFirestoreException e) {
        if (e != null) return;

        if (snapshot != null) {
            try {
                updateCommentCount(snapshot.size());
            } catch (Exception ignored) {}
        }
    }

    /**
     * Same flow as the comments listener, counting documents in the likes subcollection.
     */
    private void onLikesChanged(QuerySnapshot snapshot, FirebaseFirestoreException e) {
        if (e != null) return;

        if (snapshot != null) {
            try {
                updateLikeCount(snapshot.size());
            } catch (Exception ignored) {}
        }
    }

    /**
     * A like is stored as a document named by the user's uid, so its existence means "liked"; this
     * fires when first attached and on each change, including changes made from other devices.
     */
    private void onLikeStatusChanged(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
        if( e != null) return;

        if (snapshot != null && snapshot.exists()) {
            likeButton.setImageResource(R.drawable.ic_favorite_solid);
            likeButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent),
                    PorterDuff.Mode.SRC_IN );

            likeLabel.setTextColor(getResources().getColor(R.color.colorAccent));
        } else {
            likeButton.setImageResource(R.drawable.ic_favorite_stroke);
            likeButton.setColorFilter(ContextCompat.getColor( this, android.R.color.white),
                    PorterDuff.Mode.SRC_IN );

            likeLabel.setTextColor(Color.WHITE);
        }
    }

    /**
     * Routes the click through the overlay's context menu so onCreateContextMenu builds the items
     * for this button.
     */
    private void showMoreMenu(View v) {
        FullPostViewActivity.this.immersiveView.showContextMenuForChild(v);
    }

    /**
     * Item ids 0, 1 and 2 are the cases matched in onMenuItemClick; edit and delete are added only
     * when the signed-in uid equals postUserId, and a null postUserId makes equals false, so only
     * download remains.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null && user.getUid().equals(postUserId)) {
            menu.add(0, 0, 0, getString(R.string.edit_post)).setOnMenuItemClickListener(this);
            menu.add(0, 1, 1, getString(R.string.delete_post)).setOnMenuItemClickListener(this);
        }
        menu.add(0, 2, 2, getString(R.string.download_image)).setOnMenuItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Detaching the snapshot listeners stops Firestore callbacks from touching the views of a
        // destroyed activity.
        super.onDestroy();

        // Removing the listeners
        if (likeStatusListener !=null) likeStatusListener.remove();
        if (likesListener != null ) likesListener.remove();
        if (commentsListener != null ) commentsListener.remove();

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // No default case exists, and false is returned for every item.
        switch (item.getItemId()) {
            case 0:
                // The "update_p" action and these extras are what the edit screen receives; this
                // screen finishes so returning from editing does not land on the stale post.
                Intent intent = new Intent(this, CreatePostActivity.class);
                intent.setAction("update_p")
                        .putExtra("desc", description)
                        .putExtra(getString(R.string.itemId), postId)
                        .putExtra("user_id", postUserId)
                        .putExtra("uri", imageUrl);
                startActivity(intent);
                finish();
                break;
            case 1:
                // The delete is started without waiting for its result, and onBackPressed leaves
                // the screen straight away, so a failed delete is not reported here.
                db.collection(getString(R.string.posts))
                    .document(postId)
                    .delete();

                onBackPressed();
                break;
            case 2:
                // Download runs only with write storage permission; otherwise the permission flow
                // starts and the user must choose download again after granting.
                if (ContextCompat
                        .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Download the image in a service
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(new Intent(this, DownloadTask.class)
                        .putExtra("extra_download_path", imageUrl));
                    else startService(new Intent(this, DownloadTask.class)
                            .putExtra("extra_download_path", imageUrl));

                } else showStoragePermissionSnackbar(immersiveView);
        }
        return false;
    }

    /**
     * Each update flips the TextSwitcher to its other child with showNext and bounces the icon;
     * for a count of 0 the icon and switcher are hidden while the summary row is still made
     * visible.
     */
    private void updateCommentCount(int count) {
        commentCounterText.setText(" " + numberFormatter.formatCount(count) + " Komentar");

        commentCounter.showNext();
        animateView(commentSmallIcon, Techniques.Bounce);
        if (count > 0) {
            commentSmallIcon.setVisibility(View.VISIBLE);
            commentCounter.setVisibility(View.VISIBLE);
        } else {
            commentSmallIcon.setVisibility(View.GONE);
            commentCounter.setVisibility(View.GONE);
        }
        summaryLayout.setVisibility(View.VISIBLE);
    }

    private void updateLikeCount(int count) {
        String likeString = " Like";
        // Only the label changes: a count of 0 or 1 keeps " Like", while 2 or more gives " Likes".
        if (count > 1 & count != 0) likeString = " Likes";

        likeCounterText.setText(" " + numberFormatter.formatCount(count) + likeString);

        likesCounter.showNext();
        animateView(likesSmallIcon, Techniques.Bounce);
        if (count > 0) {
            likesSmallIcon.setVisibility(View.VISIBLE);
            likesCounter.setVisibility(View.VISIBLE);
        } else {
            likesSmallIcon.setVisibility(View.GONE);
            likesCounter.setVisibility(View.GONE);
        }
        summaryLayout.setVisibility(View.VISIBLE);
    }

    /**
     * All bounce and rubber-band animations here run for 700 ms.
     */
    private void animateView(View view, Techniques technique) {
        YoYo.with(technique)
                .duration(700)
                .playOn(view);
    }

    /**
     * Sign-in is checked again because this can be reached only through onLikeClicked but reads
     * the user afresh; the timestamp map is built before the read, so the stored time is the
     * moment of the tap in epoch milliseconds.
     */
    private void toggleLike(String postPath) {
        // Get the current user's ID from Firebase Authentication.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            Toast.makeText(this, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The uid is the document name in the likes subcollection, giving at most one like per
        // user per post.
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        /*
          Sending the time at this moment in milli second to Firestore Database to
          use it as the time field of the like
         */
        Map<String, Object> like = new HashMap<>();
        like.put(getResources().getString(R.string.time), new Date().getTime());
        db.document(postPath)
                .collection(getResources().getString(R.string.likes))
                .document(userId)
                .get()
                .addOnSuccessListener(likeSnapshot -> {
                    // The toggle choice depends on this single read, so the write that follows
                    // acts on the state seen at that moment.
                    applyLikeToggle(userId, postPath, like, likeSnapshot);
                })
                .addOnFailureListener(this::onLikeStatusFailure);
    }

    /**
     * An existing like document is deleted; a missing one is created with the time map, and each
     * branch resets the button from its own success or failure callback.
     */
    private void applyLikeToggle(String userId, String postPath, Map<String, Object> like, DocumentSnapshot likeSnapshot) {
        if (likeSnapshot == null) return;

        if (likeSnapshot.exists()) unlikePost(userId, postPath);
        else db.document(postPath)
                .collection(getResources().getString(R.string.likes))
                .document(userId)
                .set(like)
                .addOnSuccessListener(this::onLikeSuccess)
                .addOnFailureListener(this::onLikeFailure);
    }

    /**
     * Deletes only the current user's like document; the likes listener then sees one fewer
     * document and refreshes the counter.
     */
    private void unlikePost(String userId, String postPath) {
        db.document(postPath)
                .collection(getResources().getString(R.string.likes))
                .document(userId)
                .delete()
                .addOnSuccessListener(this::onUnlikeSuccess)
                .addOnFailureListener(this::onUnlikeFailure);
    }

    /**
     * After a failed unlike the like still exists, so the button keeps the liked look.
     */
    private void onUnlikeFailure(Exception e) {
        Toast.makeText(this, "Error : "+e.getMessage(), Toast.LENGTH_SHORT)
                .show();
        likeButton.setImageResource(R.drawable.ic_favorite_solid);
        likeButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent),
                PorterDuff.Mode.SRC_IN );

        likeLabel.setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * With the like removed, the button shows the outline icon in white.
     */
    private void onUnlikeSuccess(Void r) {
        likeButton.setImageResource(R.drawable.ic_favorite_stroke);
        likeButton.setColorFilter(ContextCompat.getColor(this, android.R.color.white),
                PorterDuff.Mode.SRC_IN );

        likeLabel.setTextColor(Color.WHITE);
    }

    /**
     * The create failed, so the post stays unliked and the button falls back to the white outline.
     */
    private void onLikeFailure(Exception e) {
        Toast.makeText(this, "Error : "+e.getMessage(), Toast.LENGTH_SHORT)
                .show();
        likeButton.setImageResource(R.drawable.ic_favorite_stroke);
        likeButton.setColorFilter(ContextCompat.getColor( this, android.R.color.white),
                PorterDuff.Mode.SRC_IN );

        likeLabel.setTextColor(Color.WHITE);
    }

    /**
     * The like document now exists, so the button shows the solid icon in the accent color.
     */
    private void onLikeSuccess(Void r) {
        likeButton.setImageResource(R.drawable.ic_favorite_solid);
        likeButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent),
                PorterDuff.Mode.SRC_IN );

        likeLabel.setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * When the read fails, the button shows the unliked look whatever the stored state is, until
     * the status listener reports again.
     */
    private void onLikeStatusFailure(Exception e) {
        Toast.makeText(this, "Error : "+e.getMessage(), Toast.LENGTH_SHORT)
                .show();
        likeButton.setImageResource(R.drawable.ic_favorite_stroke);
        likeButton.setColorFilter(ContextCompat.getColor( this, android.R.color.white),
                PorterDuff.Mode.SRC_IN );

        likeLabel.setTextColor(Color.WHITE);
    }

    /**
     * Only the post id and the author name are passed; the comments screen uses them to find and
     * label the post.
     */
    private void openComments(String name, View view) {
        Intent intent = new Intent(FullPostViewActivity.this, CommentsActivity.class)
                .putExtra(getString(R.string.itemId), postId)
                .putExtra(getString(R.string.sample_name), name);
        startActivity(intent);
    }

    /**
     * Only INVISIBLE is turned into VISIBLE; any other state, including GONE, becomes INVISIBLE.
     */
    private void toggleMenuVisibility() {
        if (immersiveView.getVisibility() == View.INVISIBLE) {
            immersiveView.setVisibility(View.VISIBLE);
        } else immersiveView.setVisibility(View.INVISIBLE);
    }

    /**
     * Request code 0 is the one checked in onRequestPermissionsResult.
     */
    private void requestStoragePermission(View view) {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    /**
     * The snackbar with an ALLOW action is shown only when Android says a rationale should be
     * shown; otherwise a toast appears and the request is made at once.
     */
    private void showStoragePermissionSnackbar(View view) {
        if (ActivityCompat
                .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            Snackbar snackbar = Snackbar
                    .make(view, "Write permission is required to save image to gallery", Snackbar.LENGTH_LONG)
                    .setAction("ALLOW", actionView -> requestStoragePermission(actionView));
            snackbar.show();
        } else {

            Toast.makeText(this, "Permission Required!", Toast.LENGTH_SHORT)
                    .show();
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * Only one permission is requested, so success needs exactly one result that is granted; a
     * grant just confirms with a toast and does not restart the download.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0 ) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(FullPostViewActivity.this, "Successful! You can now save images.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(FullPostViewActivity.this, "Failed!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
