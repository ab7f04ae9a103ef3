/*
 * Shows the comments of one post in a RecyclerView. A row binds at once when its Post already
 * carries author data as a HelperClass. Otherwise the row shows a shimmer skeleton while the
 * author's user document is read from Firestore, and bindUser then passes that data to
 * PostViewHolder.bind. bind caches it on the Post, so later binds skip the read. bind also
 * attaches two Firestore snapshot listeners per row, one on the current user's like document and
 * one on the comment's whole likes collection, after removing the pair the holder registered
 * before. A context menu offers edit, delete and image download, and the like button toggles the
 * user's like by reading it before deleting or writing it.
 */
package com.renbetro.nonton.bola.adapters;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.marlonlom.utilities.timeago.TimeAgo;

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
import com.renbetro.nonton.bola.activities.CreatePostActivity;
import com.renbetro.nonton.bola.activities.UserListActivity;
import com.renbetro.nonton.bola.models.HelperClass;
import com.renbetro.nonton.bola.models.Post;
import com.renbetro.nonton.bola.utils.DownloadTask;
import com.renbetro.nonton.bola.utils.NumberFormatter;
import com.renbetro.nonton.bola.utils.GlideRequestHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostAdapter extends RecyclerView.Adapter<PostAdapter.PostViewHolder> {
  private final List<Post> posts;
  private final Context context;
  private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
  /**
   * Formats like counts for showLikeCount.
   */
  private final NumberFormatter formatter = new NumberFormatter();
  /**
   * Document id of the parent post: every comments and likes path this adapter reads or writes
   * starts at this document.
   */
  private final String itemKey;
  /**
   * Only ever set to true, in onDetachedFromRecyclerView, and bind checks it before touching any
   * row.
   */
  private boolean detached;


  public PostAdapter(Context context, List<Post> posts, String itemKey) {
    this.itemKey = itemKey;
    this.context = context;
    this.posts = posts;
  }

  private void animate(View view, Techniques techniques) {
    YoYo.with(techniques)
        .duration(700)
        .playOn(view);
  }

  /**
   * Receives the author document for the comment at position. That position is recomputed with
   * indexOf after the read, so it is NO_POSITION when the Post has gone. Comment id, text and
   * media come from the Post. Name, avatar, thumbnail and the regular flag come from the snapshot,
   * with first and last name joined by one space.
   */
  private void bindUser(int position, PostViewHolder holder, DocumentSnapshot snapshot) {
    // The comment left the list while its author was read.
    if (position == RecyclerView.NO_POSITION) return;
    if (snapshot.exists()) {
      // The holder was recycled for another row meanwhile.
      if (holder.getAdapterPosition() != position) return;
      // TimeAgo's text is recased so only its first letter is upper case, turning "about an hour
      // ago" into "About an hour ago".
      String date = TimeAgo.using(posts.get(position).getTime());
      holder.bind(posts.get(position).DocumentID, posts.get(position).getUid(),
          snapshot.getString(context.getResources().getString(R.string.fname)) + " " + snapshot.getString(context.getResources().getString(R.string.lname)),
          posts.get(position).getDescription(),
          date.substring(0, 1).toUpperCase() + date.substring(1).toLowerCase(),
          snapshot.getString(context.getResources().getString(R.string.image)),
          snapshot.getString(context.getResources().getString(R.string.thumbnail)),
          posts.get(position).getImage(),
          posts.get(position).getThumbnail(),
          snapshot.getBoolean(context.getResources().getString(R.string.isRegularUser)), position);
    } else {
      // The comment's author no longer exists, so the comment is removed
      firestore.collection(context.getResources().getString(R.string.posts))
          .document(itemKey)
          .collection(context.getResources().getString(R.string.comments))
          .document(posts.get(position).DocumentID)
          .delete();
    }
  }

  /**
   * Runs as the Snackbar's ALLOW action and asks for WRITE_EXTERNAL_STORAGE with request code 0,
   * the same code checkStoragePermission uses. The cast requires context to be an
   * AppCompatActivity.
   */
  private void requestPermission(View view) {
    ActivityCompat.requestPermissions((AppCompatActivity) context, new String[]{WRITE_EXTERNAL_STORAGE}, 0);
  }

  /**
   * When the system says a rationale should be shown, the request waits until the user taps ALLOW
   * on a Snackbar. Otherwise a toast is shown and the request is made at once. Both paths cast
   * context to AppCompatActivity.
   */
  private void checkStoragePermission(View view) {
    if (ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) context, WRITE_EXTERNAL_STORAGE)) {
      Snackbar.make(view, "Write permission is required to save image to gallery", Snackbar.LENGTH_LONG)
          .setAction("ALLOW", this::requestPermission).show();
    } else {
      Toast.makeText(context, "Permission Required!", Toast.LENGTH_SHORT).show();
      ActivityCompat.requestPermissions((AppCompatActivity) context, new String[]{WRITE_EXTERNAL_STORAGE}, 0);
    }
  }

  @Override
  public void onBindViewHolder(PostViewHolder holder, int position) {
    // The holder's own adapter position is used instead of the parameter. NO_POSITION means the
    // row is leaving the list, and nothing is bound.
    final int adapterPosition = holder.getAdapterPosition();
    if (adapterPosition == RecyclerView.NO_POSITION) {
      return;
    }
    // A HelperClass on the Post means its author was already read, so the row binds from that
    // cache without a network call.
    if (posts.get(adapterPosition).getHelperClass() != null)
      holder.bind(posts.get(adapterPosition).DocumentID, posts.get(adapterPosition).getUid(),
          posts.get(adapterPosition).getHelperClass().getName(),
          posts.get(adapterPosition).getDescription(),
          posts.get(adapterPosition).getHelperClass().getFormattedTime(),
          posts.get(adapterPosition).getHelperClass().getImage(),
          posts.get(adapterPosition).getHelperClass().getThumbnail(),
          posts.get(adapterPosition).getImage(),
          posts.get(adapterPosition).getThumbnail(),
          posts.get(adapterPosition).getHelperClass().getRegular(), adapterPosition);
    else {
      // Skeleton state: a placeholder name and text on rounded backgrounds, with the summary, menu
      // button, badge and image hidden, until bind clears the backgrounds and shows them again.
      holder.shimmer.startShimmerAnimation();
      holder.summaryLayout.setVisibility(View.INVISIBLE);
      holder.moreButton.setVisibility(View.INVISIBLE);
      holder.userBadge.setVisibility(View.GONE);
      holder.feedImage.setVisibility(View.GONE);
      holder.nameText.setText(context.getResources().getString(R.string.sample_name));
      holder.descriptionText.setText(context.getResources().getString(R.string.this_is_a_sample_content));
      holder.nameText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
      holder.descriptionText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
      // The author is read from the users collection by the comment's uid. bindUser gets the
      // comment's position when the result arrives, not the one captured here.
      final Post post = posts.get(adapterPosition);
      // For example, if two comments above this one are removed while the read runs, indexOf
      // returns an index two lower than adapterPosition. bindUser then binds and caches at the
      // Post's current slot. Read failures only show a Snackbar, and the row stays in its skeleton
      // state.
      firestore.collection(context.getResources().getString(R.string.users))
          .document(posts.get(adapterPosition).getUid())
          .get()
          .addOnSuccessListener(snapshot -> bindUser(posts.indexOf(post), holder, snapshot))
          .addOnFailureListener(error -> Snackbar.make(holder.moreButton, "Error : " + error.getMessage(), Snackbar.LENGTH_LONG).show());
    }
  }

  @Override
  public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Every row inflates comment_card. There is a single view type.
    return new PostViewHolder(LayoutInflater.from(context).inflate(R.layout.comment_card, parent, false));
  }

  @Override
  public int getItemCount() {
    return posts.size();
  }

  @Override
  public long getItemId(int position) {
    // Defers to the base class, which returns RecyclerView.NO_ID, so rows have no stable ids.
    return super.getItemId(position);
  }

  // Once set, holders no longer bind their data
  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);
    detached = true;
  }


  /**
   * Holds one comment row's views and the ids of the comment it currently shows. Its menu, like
   * and likers actions read those ids. They are set only by bind, so they are null before the
   * first bind.
   */
  class PostViewHolder extends RecyclerView.ViewHolder implements
      View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
    private final ShimmerLayout shimmer;
    private final CircleImageView userBadge;
    private final CircleImageView profileImage;
    private final AppCompatImageButton moreButton;
    private final AppCompatTextView timeText;
    private final AppCompatTextView likeCounter;
    private final AppCompatTextView nameText;
    private final AppCompatImageView likeButton;
    private final AppCompatTextView descriptionText;
    private final TextSwitcher likesSwitcher;
    private final PhotoView feedImage;
    private final LinearLayoutCompat summaryLayout;
    private String ownerUid;
    private String commentId;
    /**
     * Full image URL of the bound comment. null means the comment has no image, and the context
     * menu then offers close instead of download.
     */
    private String mediaUri;
    // The like listeners this holder registered for the row it last bound.
    private ListenerRegistration likeStateListener, likeCountListener;

    PostViewHolder(View itemView) {
      super(itemView);
      // The row view asks this holder to build its context menu. The menu button and long press
      // reach it through summaryLayout.
      itemView.setOnCreateContextMenuListener(this);
      shimmer = itemView.findViewById(R.id.shimmer_Post);
      userBadge = itemView.findViewById(R.id.userBadge);
      profileImage = itemView.findViewById(R.id.ivUserProfile);
      moreButton = itemView.findViewById(R.id.btnMore);
      timeText = itemView.findViewById(R.id.timePosted);
      likeCounter = itemView.findViewById(R.id.likeCounter);
      nameText = itemView.findViewById(R.id.userName);
      likeButton = itemView.findViewById(R.id.likeButton);
      descriptionText = itemView.findViewById(R.id.descriptionTxt);
      likesSwitcher = itemView.findViewById(R.id.tsLikesCounter);
      feedImage = itemView.findViewById(R.id.feedImage);
      summaryLayout = itemView.findViewById(R.id.summaryLinear);
    }

    /**
     * Removing the like failed, so the like still stands and the icon goes back to the filled
     * heart.
     */
    private void showRemoveLikeError(Exception error) {
      Toast.makeText(context, "Error : " + error.getMessage(), Toast.LENGTH_SHORT).show();
      likeButton.setImageResource(R.drawable.ic_favorite_solid);
    }

    /**
     * Success callbacks change the icon at once. The per-user snapshot listener attached in bind
     * also sets it whenever the like document changes.
     */
    private void markUnliked(Void result) {
      likeButton.setImageResource(R.drawable.ic_favorite_stroke);
    }

    private void markLiked(Void result) {
      likeButton.setImageResource(R.drawable.ic_favorite_solid);
    }

    /**
     * Writing the like failed, so the icon goes back to the outline heart.
     */
    private void showAddLikeError(Exception error) {
      Toast.makeText(context, "Error : " + error.getMessage(), Toast.LENGTH_SHORT).show();
      likeButton.setImageResource(R.drawable.ic_favorite_stroke);
    }

    // An existing like is removed, otherwise a new one is stored
    private void onLikeStatus(String uid, String commentId, Map like, DocumentSnapshot snapshot) {
      // A null snapshot ends the toggle with no write.
      if (snapshot == null) return;
      if (snapshot.exists()) {
        removeLike(uid, commentId);
      } else {
        // The like document is keyed by the user's uid in the comment's likes subcollection, so
        // each user has at most one like per comment.
        firestore.collection(context.getResources().getString(R.string.posts))
            .document(itemKey)
            .collection(context.getResources().getString(R.string.comments))
            .document(commentId)
            .collection(context.getResources().getString(R.string.likes))
            .document(uid)
            .set(like)
            .addOnSuccessListener(result -> markLiked(result))
            .addOnFailureListener(error -> showAddLikeError(error));
      }
    }

    /**
     * Reading the like document failed, so no toggle took place and the icon is set to the outline
     * heart.
     */
    private void showLikeReadError(Exception error) {
      Toast.makeText(context, "Error : " + error.getMessage(), Toast.LENGTH_SHORT).show();
      likeButton.setImageResource(R.drawable.ic_favorite_stroke);
    }

    /**
     * Passes the likes collection path to the user list screen, joined by slashes from the posts
     * resource, itemKey, the comments resource, the bound commentId and the likes resource.
     */
    private void openLikers(View view) {
      context.startActivity(
          new Intent(context, UserListActivity.class)
              .putExtra(context.getString(R.string.itemId),
                  context.getString(R.string.posts) + "/" + itemKey + "/" +
                      context.getString(R.string.comments) + "/" +
                      commentId + "/" + context.getString(R.string.likes))
      );
    }

    /**
     * The rubber-band animation starts at once, before the Firestore read of the toggle completes.
     */
    private void onLikeClick(String commentId, View view) {
      toggleLike(commentId);
      animate(likeButton, Techniques.RubberBand);
    }

    /**
     * A long press on the row acts as a tap on the menu button. Returning true consumes the press.
     */
    private boolean onLongClick(View view) {
      moreButton.performClick();
      return true;
    }

    /**
     * Listener on the current user's like document. If the document exists, the row shows a filled
     * heart and an accent-coloured counter. Otherwise it shows an outline heart and a white
     * counter. An error leaves the row as it was.
     */
    private void updateLikeState(DocumentSnapshot snapshot, FirebaseFirestoreException exception) {
      if (exception != null) return;
      if (snapshot != null && snapshot.exists()) {
        likeButton.setImageResource(R.drawable.ic_favorite_solid);
        likeCounter.setTextColor(context.getResources().getColor(R.color.colorAccent));
      } else {
        likeButton.setImageResource(R.drawable.ic_favorite_stroke);
        likeCounter.setTextColor(Color.WHITE);
      }
    }

    /**
     * Listener on the comment's whole likes collection, whose document count is the number shown.
     * Listener errors, and any exception thrown while showing the count, leave the previous text
     * in place.
     */
    private void updateLikeCount(QuerySnapshot likes, FirebaseFirestoreException exception) {
      if (exception != null) return;
      if (likes != null) {
        try {
          if (likes.isEmpty()) {
            showLikeCount(0);
          } else showLikeCount(likes.size());
        } catch (Exception ignored) {
        }
      }
    }

    /**
     * Deletes the current user's like document. The snapshot listeners attached in bind then
     * refresh the icon and the count.
     */
    void removeLike(final String uid, final String commentId) {
      firestore.collection(context.getResources().getString(R.string.posts))
          .document(itemKey)
          .collection(context.getResources().getString(R.string.comments))
          .document(commentId)
          .collection(context.getResources().getString(R.string.likes))
          .document(uid)
          .delete()
          .addOnSuccessListener(result -> markUnliked(result))
          .addOnFailureListener(error -> showRemoveLikeError(error));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // Edit and delete are offered only when the current user's getUid() value equals ownerUid.
      FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
      if (user != null)
        if (user.getUid().equals(ownerUid)) {
          menu.add(0, 0, 0, context.getString(R.string.edit_comment)).setOnMenuItemClickListener(this);
          menu.add(0, 1, 1, context.getString(R.string.delete_comment)).setOnMenuItemClickListener(this);
        }

      // Item 2 is always added: download when the comment has an image, close otherwise. Ids 0 to
      // 2 are the cases onMenuItemClick handles.
      menu.add(0, 2, 2,
          mediaUri == null ? context.getString(R.string.close) : context.getString(R.string.download_image)
      ).setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
      // Ids match onCreateContextMenu: 0 is edit, 1 is delete, and 2 is download or close.
      switch (item.getItemId()) {
        case 0:
          // Opens the editor with action update_c, carrying the current text, comment id, parent
          // post key, owner uid and image URL.
          context.startActivity(
              new Intent(context, CreatePostActivity.class)
                  .setAction("update_c")
                  .putExtra("desc", descriptionText.getText().toString())
                  .putExtra(context.getString(R.string.commentId), commentId)
                  .putExtra(context.getString(R.string.itemId), itemKey)
                  .putExtra("user_id", ownerUid)
                  .putExtra("uri", mediaUri)
          );
          break;
        case 1:
          // Deletes the comment document only. A Firestore document delete leaves its likes
          // subcollection in place.
          firestore.collection(context.getString(R.string.posts))
              .document(itemKey)
              .collection(context.getString(R.string.comments))
              .document(commentId)
              .delete();
          break;
        case 2:
          // Without an image the entry only collapses. With the write permission granted,
          // DownloadTask gets the image URL, started as a foreground service from Android O on.
          // Without the permission, checkStoragePermission asks for it and nothing is downloaded
          // on this tap.
          if (mediaUri == null)
            item.collapseActionView();
          else if (ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
              context.startForegroundService(
                  new Intent(context, DownloadTask.class)
                      .putExtra("extra_download_path", mediaUri)
              );
            else context.startService(
                new Intent(context, DownloadTask.class)
                    .putExtra("extra_download_path", mediaUri)
            );
          else checkStoragePermission(feedImage);
          break;
      }
      // Returning false does not consume the click, so other handlers for the item may still run.
      return false;
    }

    void toggleLike(final String commentId) {
      // Likes require a current user whose getEmail() value is non-null and non-empty. Anyone else gets a
      // toast, and nothing is read or written.
      if ((FirebaseAuth.getInstance().getCurrentUser() == null) || (FirebaseAuth.getInstance().getCurrentUser().getEmail() == null) ||
          FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
        Toast.makeText(context, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
        return;
      }
      // The like map holds only the current time in milliseconds, under the time resource key.
      final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
      Map<String, Object> like = new HashMap<>();
      like.put(context.getResources().getString(R.string.time), new Date().getTime());

      // The user's own like document is read first. onLikeStatus then either removes it or writes
      // the like map.
      firestore.collection(context.getResources().getString(R.string.posts))
          .document(itemKey)
          .collection(context.getResources().getString(R.string.comments))
          .document(commentId)
          .collection(context.getResources().getString(R.string.likes))
          .document(uid)
          .get()
          .addOnSuccessListener(snapshot -> onLikeStatus(uid, commentId, like, snapshot))
          .addOnFailureListener(error -> showLikeReadError(error));
    }

    /**
     * The plural is used only above 1: a count of 0 or 1 ends in " Like" and 2 ends in " Likes".
     * Each call flips the TextSwitcher to its other child and binds its click to the likers list.
     */
    void showLikeCount(int count) {
      String likes = count > 1 ? " Likes" : " Like";
      likeCounter.setText(" " + formatter.formatCount(count) + likes);
      likesSwitcher.showNext();
      likesSwitcher.setOnClickListener(this::openLikers);
      animate(likesSwitcher, Techniques.Bounce);
    }

    /**
     * Fills the row and caches author data on the Post at position, so later binds of that Post
     * take the fast path in onBindViewHolder. position must be the Post's current index, because
     * it is used to write that cache and to build both like listener paths.
     */
    void bind(String commentId, String userId, String profileName, String description,
              String timePosted, String imageUrl, String thumbnailUrl, String mediaUri,
              String thumbnailMedia, Boolean regular,
              int position) {
      // Nothing is bound or cached while detached is set, or when context or regular is null. A
      // missing regular flag leaves a fresh row in its skeleton state.
      if (detached || (context == null) || (regular == null))
        return;
      posts.get(position).setHelperClass(new HelperClass(profileName, imageUrl, thumbnailUrl, timePosted, regular));
      this.ownerUid = userId;
      this.commentId = commentId;
      this.mediaUri = mediaUri;
      // An empty description hides the text view, and any other text shows it again for reused
      // holders.
      if (description.isEmpty()) descriptionText.setVisibility(View.GONE);
      else descriptionText.setVisibility(View.VISIBLE);
      nameText.setText(profileName);
      timeText.setText(timePosted);
      descriptionText.setText(description);
      // Clearing the rounded backgrounds ends the skeleton look set in onBindViewHolder.
      nameText.setBackground(null);
      descriptionText.setBackgroundDrawable(null);
      // The default icon shows only when both avatar URLs are null. Otherwise the full image loads
      // with the thumbnail as a preview, and DATA caching keeps the fetched bytes on disk.
      if ((imageUrl == null) && (thumbnailUrl == null))
        profileImage.setImageResource(R.drawable.ic_user);
      else
        GlideRequestHelper.getRequestManager(context)
            .load(imageUrl)
            .thumbnail(GlideRequestHelper.getRequestManager(context).load(thumbnailUrl))
            .placeholder(R.drawable.ic_user)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .listener(new RequestListener<Drawable>() {
              // Both callbacks return false, so Glide itself puts the loaded image or the failure
              // result on profileImage.
              @Override
              public boolean onResourceReady(Drawable resource,
                               Object model,
                               Target<Drawable> target,
                               DataSource dataSource,
                               boolean isFirstResource) {
                return false;
              }

              @Override
              public boolean onLoadFailed(GlideException exception,
                               Object model,
                               Target<Drawable> target,
                               boolean isFirstResource) {
                return false;
              }
            })
            .into(profileImage);

      // The comment image shows when either of its URLs exists, with app_banner as the placeholder
      // while it loads.
      if ((mediaUri == null) && (thumbnailMedia == null))
        feedImage.setVisibility(View.GONE);
      else {
        feedImage.setVisibility(View.VISIBLE);
        GlideRequestHelper.getRequestManager(context)
            .load(mediaUri)
            .thumbnail(GlideRequestHelper.getRequestManager(context).load(thumbnailMedia))
            .placeholder(R.drawable.app_banner)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .into(feedImage);
      }

      // The badge shows for users whose regular flag is false.
      if (!regular) userBadge.setVisibility(View.VISIBLE);
      else userBadge.setVisibility(View.GONE);
      // Stops the shimmer that the skeleton path started.
      shimmer.stopShimmerAnimation();

      // Click handlers are set again on each bind, so they act on this row's comment and not on
      // the holder's previous one.
      likeButton.setOnClickListener(view -> onLikeClick(commentId, view));
      // The menu button opens, through summaryLayout, the context menu built in
      // onCreateContextMenu.
      moreButton.setOnClickListener(summaryLayout::showContextMenuForChild);
      itemView.setOnLongClickListener(this::onLongClick);

      // The listeners this holder registered for its previous row stop first.
      if (likeStateListener != null) likeStateListener.remove();
      if (likeCountListener != null) likeCountListener.remove();
      // The per-user like listener needs a signed-in user, because its path ends with that user's
      // getUid(). Both registrations are kept on the Post and on this holder.
      if (FirebaseAuth.getInstance().getCurrentUser() != null) {

        // The registration is also kept on the Post. The holder's copy is the one the next bind
        // removes.
        posts.get(position).likeListener = firestore.collection(context.getResources().getString(R.string.posts))
            .document(itemKey)
            .collection(context.getResources().getString(R.string.comments))
            .document(posts.get(position).DocumentID)
            .collection(context.getResources().getString(R.string.likes))
            .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
            .addSnapshotListener(((snapshot, exception) -> updateLikeState(snapshot, exception)));
        likeStateListener = posts.get(position).likeListener;
      }
      // The count listener is attached even when nobody is signed in, so like counts still show.
      posts.get(position).getLikeListener = firestore.collection(context.getResources().getString(R.string.posts))
          .document(itemKey)
          .collection(context.getResources().getString(R.string.comments))
          .document(posts.get(position).DocumentID)
          .collection(context.getResources().getString(R.string.likes))
          .addSnapshotListener((likes, exception) -> updateLikeCount(likes, exception));
      likeCountListener = posts.get(position).getLikeListener;

      // Shown last, once data and listeners are in place, undoing the skeleton's hidden state.
      moreButton.setVisibility(View.VISIBLE);
      summaryLayout.setVisibility(View.VISIBLE);

    }
  }

}
