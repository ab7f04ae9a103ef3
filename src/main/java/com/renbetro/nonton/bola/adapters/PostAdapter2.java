/*
 * Shows posts in a RecyclerView. Each post's author name and photo come from a cached HelperClass
 * on the post, or, the first time, from the author's document in the Firestore users collection.
 * While that lookup runs, the card shows sample placeholders with rounded backgrounds.
 * onUserLoaded then finds the post's current index and binds it, and bind caches the author data
 * on the post so later binds skip Firestore. A post whose author document does not exist is
 * removed from the list. Tapping a post that has an image or thumbnail opens the full post screen.
 */
package com.renbetro.nonton.bola.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.github.marlonlom.utilities.timeago.TimeAgo;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.activities.FullPostViewActivity;
import com.renbetro.nonton.bola.models.HelperClass;
import com.renbetro.nonton.bola.models.Post;
import com.renbetro.nonton.bola.utils.GlideRequestHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class PostAdapter2 extends RecyclerView.Adapter<PostAdapter2.PostViewHolder> {
    /**
     * The caller's list is kept without copying. This adapter mutates it: onUserLoaded removes
     * posts and bind stores a HelperClass on them.
     */
    private final List<Post> posts;
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private final Context context;
    /**
     * Set to true by onDetachedFromRecyclerView; once true, bind returns before caching or drawing anything.
     */
    private boolean detached;

    public PostAdapter2(Context context, List<Post> posts) {
        this.context = context;
        this.posts = posts;
    }

    /**
     * Success callback for the author lookup, given the post's position when the result arrives. A
     * missing user document removes the post instead of rendering it, so getItemCount drops by one.
     */
    private void onUserLoaded(int adapterPosition, PostViewHolder holder, DocumentSnapshot documentSnapshot) {
        // The post left the list while its author was read.
        if (adapterPosition == RecyclerView.NO_POSITION) return;
        if (documentSnapshot.exists()) {
            // The holder was recycled for another post meanwhile.
            if (holder.getAdapterPosition() != adapterPosition) return;
            // The first character is upper-cased and the rest lower-cased; for example a string
            // like "JUST NOW" becomes "Just now".
            String time = TimeAgo.using(posts.get(adapterPosition).getTime());
            // The displayed name is the first and last name fields of the user document joined by
            // one space.
            holder.bind(posts.get(adapterPosition).DocumentID, posts.get(adapterPosition).getUid(),
                    documentSnapshot.getString(context.getResources().getString(R.string.fname)) + " " + documentSnapshot.getString(context.getResources().getString(R.string.lname)),
                    posts.get(adapterPosition).getDescription(), time.substring(0, 1).toUpperCase() + time.substring(1).toLowerCase(), documentSnapshot.getString(context.getResources().getString(R.string.image)),
                    documentSnapshot.getString(context.getResources().getString(R.string.thumbnail)), posts.get(adapterPosition).getImage(), posts.get(adapterPosition).getThumbnail(), adapterPosition);
        } else {
            // Removal uses the post's current position, so changes made while the lookup was
            // pending don't remove another post.
            posts.remove(adapterPosition);
            notifyItemRemoved(adapterPosition);
            // Rebinds the items from the removed index onward, so the holders below receive their
            // shifted positions.
            notifyItemRangeChanged(adapterPosition, posts.size());
        }
    }


    @Override
    public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {

        // A holder without an adapter position is skipped so posts is never indexed with it.
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return;
        }
        // A cached HelperClass means the author was already fetched, so the post binds straight
        // from it with no network call.
        if (posts.get(adapterPosition).getHelperClass() != null) {
            holder.bind(posts.get(adapterPosition).DocumentID, posts.get(adapterPosition).getUid(), posts.get(adapterPosition).getHelperClass().getName(),
                    posts.get(adapterPosition).getDescription(), posts.get(adapterPosition).getHelperClass().getFormattedTime(), posts.get(adapterPosition).getHelperClass().getImage(),
                    posts.get(adapterPosition).getHelperClass().getThumbnail(), posts.get(adapterPosition).getImage(), posts.get(adapterPosition).getThumbnail(), adapterPosition);
        } else {
            // Placeholder state: grey avatar, no post image, and sample texts on rounded
            // backgrounds, which bind later clears with setBackground(null).
            holder.userImageView.setImageResource(R.color.grey);
            holder.postImageView.setVisibility(View.GONE);
            holder.userNameView.setText(context.getResources().getString(R.string.sample_name));
            holder.timeView.setText(context.getResources().getString(R.string.sample_time));
            holder.descriptionView.setText(context.getResources().getString(R.string.this_is_a_sample_content));
            holder.userNameView.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
            holder.timeView.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
            holder.descriptionView.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
            // The Post object is captured instead of the index, so the success callback can find
            // where that post sits when the result arrives. indexOf gives -1, the value of
            // NO_POSITION, if the post was removed.
            final Post post = posts.get(adapterPosition);
            // Each bind of an uncached post issues its own read. On failure a Snackbar anchored on
            // the avatar shows the error message, and the placeholders stay.
            firestore.collection(context.getResources().getString(R.string.users)).document(posts.get(adapterPosition).getUid()).get().addOnSuccessListener(documentSnapshot -> onUserLoaded(posts.indexOf(post), holder, documentSnapshot)).addOnFailureListener(error -> Snackbar.make(holder.userImageView, "Error : " + error.getMessage(), Snackbar.LENGTH_LONG).show());

        }


    }


    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PostViewHolder(LayoutInflater.from(context).inflate(R.layout.home_card_post, parent, false));
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        detached = true;
    }

    /**
     * Holds one post card's views. bind fills them and caches the author on the post at the
     * position it was given.
     */
    class PostViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatTextView userNameView;
        private final AppCompatTextView descriptionView;
        private final AppCompatTextView timeView;
        private final AppCompatImageView postImageView;
        private final CircleImageView userImageView;

        PostViewHolder(View itemView) {
            super(itemView);
            userNameView = itemView.findViewById(R.id.userName);
            descriptionView = itemView.findViewById(R.id.descriptionTxt);
            timeView = itemView.findViewById(R.id.timePosted);
            postImageView = itemView.findViewById(R.id.postImage);
            userImageView = itemView.findViewById(R.id.ivUserProfile);

        }

        /**
         * Does nothing for a post with neither image nor thumbnail. The user name goes under the
         * sample_name key, and the time is passed already formatted.
         */
        private void openPost(String image, String thumbnail, String uid, String time, String description,
                              String userImage, String userName, String itemID, View v) {

            if (image != null || thumbnail != null) {
                context.startActivity(new Intent(context, FullPostViewActivity.class)
                        .putExtra(context.getString(R.string.uid), uid)
                        .putExtra(context.getString(R.string.image), image)
                        .putExtra(context.getString(R.string.time), time)
                        .putExtra(context.getString(R.string.description), description)
                        .putExtra(context.getString(R.string.thumbnail), thumbnail)
                        .putExtra(context.getString(R.string.userImage), userImage)
                        .putExtra(context.getString(R.string.sample_name), userName)
                        .putExtra(context.getString(R.string.itemId), itemID)
                );
            }

        }

        void bind(String itemID, String uid, String userName, String description, String time, String userImage, String userThumbnail, String image, String thumbnail, int adapterPosition) {

            if (detached || context == null) {
                return;
            }

            // Cache the loaded user data so later binds skip the Firestore lookup
            posts.get(adapterPosition).setHelperClass(new HelperClass(userName, userImage, userThumbnail, time,false));
            userNameView.setText(userName);
            timeView.setText(time);
            descriptionView.setText(description);
            // Clearing the backgrounds removes the rounded placeholder look set while the author
            // was being fetched.
            userNameView.setBackground(null);
            timeView.setBackground(null);
            descriptionView.setBackground(null);
            Linkify.addLinks(descriptionView, Linkify.ALL);

            // Either URL is enough to start the request, with the thumbnail shown while the full
            // image loads. ic_user serves both as the loading placeholder and as the icon when
            // both URLs are null.
            if (userImage != null || userThumbnail != null) {
                try {
                    GlideRequestHelper.getRequestManager(context)
                            .load(userImage)
                            .thumbnail(GlideRequestHelper.getRequestManager(context).load(userThumbnail))
                            .placeholder(R.drawable.ic_user)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                 DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            }).into(userImageView);
                } catch (Exception ignored) {

                }

            } else {
                userImageView.setImageResource(R.drawable.ic_user);
            }

            if (detached) {
                return;
            }

            // The post image is made visible again here because the placeholder path or an earlier
            // bind may have set it to GONE.
            if (image != null || thumbnail != null) {
                try {
                    postImageView.setVisibility(View.VISIBLE);
                    GlideRequestHelper.getRequestManager(context)
                            .load(image)
                            .placeholder(R.drawable.app_banner)
                            .thumbnail(GlideRequestHelper.getRequestManager(context).load(thumbnail))
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(postImageView);
                } catch (Exception ignored) {

                }
            } else {
                postImageView.setVisibility(View.GONE);
            }

            // The listener captures this bind's values, so a tap opens the post as it was last
            // bound to this holder.
            itemView.setOnClickListener(view ->
                    openPost(image, thumbnail, uid, time, description, userImage, userName, itemID, view)
            );


        }
    }

}
