/*
 * Shows a feed of posts in a RecyclerView, with one header row at adapter position 0 and one card
 * per post after it. The header is either a profile summary for userId, fed by a Firestore lookup
 * plus a live presence listener, or a compose row for the signed-in user. A card binds at once
 * from author data cached on the Post, or shows a shimmer placeholder until the author's user
 * document arrives; binding then caches that author data on the Post so later binds skip the
 * lookup. Each bind registers Firestore snapshot listeners for the comment count, the like count
 * and the signed-in user's own like, and removes the ones the same holder registered before.
 * Banner rotation, the detached flag and the presence and auth listeners live on the adapter and
 * are shared by all holders; the context must be an AppCompatActivity wherever it is cast.
 */
package com.renbetro.nonton.bola.adapters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.activities.CommentsActivity;
import com.renbetro.nonton.bola.activities.CreatePostActivity;
import com.renbetro.nonton.bola.activities.FullPostViewActivity;
import com.renbetro.nonton.bola.activities.UserListActivity;
import com.renbetro.nonton.bola.models.CampaignModel;
import com.renbetro.nonton.bola.models.HelperClass;
import com.renbetro.nonton.bola.models.Post;
import com.renbetro.nonton.bola.screens.UserPostsFragment;
import com.renbetro.nonton.bola.utils.DownloadTask;
import com.renbetro.nonton.bola.utils.NumberFormatter;
import com.renbetro.nonton.bola.utils.TitleCaseHelper;
import com.renbetro.nonton.bola.utils.GlideRequestHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Post cards read the adapter's flags and banner state directly, so one adapter instance owns the
 * state that all rows share.
 */
public class PostAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * When true, cards hide the badge and announcement and tapping an avatar does nothing, because
     * the list already belongs to one profile.
     */
    private final boolean isProfileView;
    /**
     * Chooses the user-profile header over the compose header for position 0, and also hides
     * badges and banners on every card.
     */
    private final boolean hasUserHeader;
    /**
     * The profile shown by the user header; null skips its lookup, and onDetachedFromRecyclerView
     * uses it to rebuild the presence path.
     */
    private final String userId;
    private final FirebaseFirestore firestore= FirebaseFirestore.getInstance();
    private final NumberFormatter countFormatter = new NumberFormatter();
    private final List<Post> posts;
    /**
     * Index into the campaign banner array, shared by all cards; it moves forward each time a card
     * shows a banner and wraps in loadBanner.
     */
    private int bannerIndex;
    /**
     * Filled by loadBanner and read right after it in bind; a failed parse leaves the earlier
     * values, or null before the first success.
     */
    private String bannerUrl;
    private String bannerRedirect;
    /**
     * Set in onDetachedFromRecyclerView and never set back to false in this class; once set, bind
     * returns before touching any view.
     */
    private boolean detached;
    /**
     * The last Realtime Database listener registered by a user header, kept so that detaching can
     * unregister it.
     */
    private ValueEventListener presenceListener;
    /**
     * Set by the compose header's constructor and removed on detach; only the most recently
     * created header's listener is held.
     */
    private FirebaseAuth.AuthStateListener authListener;

    /**
     * The posts list is stored as given and read at every bind; binding writes cached author data
     * and listener registrations back into its Post objects.
     */
    public PostAdapter3(Context context, List<Post> posts, boolean hasUserHeader, boolean isProfileView, String userId){
        this.context=context;
        this.posts=posts;
        this.userId=userId;
        this.isProfileView=isProfileView;
        this.hasUserHeader=hasUserHeader;
    }

    /**
     * Only position 0 is a header. For example, with hasUserHeader true position 0 gives 0
     * (profile header), with it false position 0 gives 1 (compose header), and positions 1 and up
     * give 2 (post card).
     */
    @Override
    public int getItemViewType(int position) {
        if (position==0 && hasUserHeader){
            return 0;
        }else if (position==0){
            return 1;
        }else{
            return 2;
        }
    }

    /**
     * Removes the header row from the count, so adapter position 3 maps to posts index 2. A holder
     * with no adapter position (-1) maps to -2, which callers treat as not bound.
     */
    private int toPostPosition(int adapterPosition){
        return adapterPosition-1;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Header holders load their own data in their constructors, so only post cards need work
        // here.
        if (holder instanceof PostViewHolder){
            PostViewHolder postViewHolder = (PostViewHolder) holder;
            // Uses the holder's current adapter position, not the position parameter, so the index
            // matches where the holder sits now.
            int postPos = toPostPosition(holder.getAdapterPosition());
            // Guards the header row and a holder that has no adapter position.
            if (postPos < 0) return;
            // A recycled holder may still show the last post's avatar click, image, badges and
            // menu, so these are cleared first and bind sets them again.
            postViewHolder.userProfileImage.setOnClickListener(null);
            postViewHolder.readMoreText.setVisibility(View.GONE);
            postViewHolder.feedImage.setVisibility(View.GONE);
            postViewHolder.announcementText.setVisibility(View.GONE);
            postViewHolder.verifiedLayout.setVisibility(View.GONE);
            postViewHolder.moreButton.setVisibility(View.INVISIBLE);
            postViewHolder.userBadge.setVisibility(View.INVISIBLE);
            postViewHolder.optionsLayout.setVisibility(View.INVISIBLE);
            // The cached path: an earlier bind stored the author's name, the already formatted
            // time, the avatar URLs and the regular flag on the Post.
            if (posts.get(postPos).getHelperClass() != null) {
                postViewHolder.bind(posts.get(postPos).DocumentID, posts.get(postPos).getUid(), posts.get(postPos).getHelperClass().getName(),
                        posts.get(postPos).getDescription(), posts.get(postPos).getHelperClass().getFormattedTime(), posts.get(postPos).getHelperClass().getImage(),
                        posts.get(postPos).getHelperClass().getThumbnail(), posts.get(postPos).getImage(), posts.get(postPos).getThumbnail(),
                        posts.get(postPos).getHelperClass().getRegular(), postPos);
            } else {
                // The placeholder path: shimmer, sample texts and rounded grey backgrounds stay
                // until bindPostUser calls bind, which clears the backgrounds and stops the
                // shimmer.
                postViewHolder.shimmerLayout.startShimmerAnimation();
                postViewHolder.userNameText.setText(context.getResources().getString(R.string.sample_name));
                postViewHolder.timeText.setText(context.getResources().getString(R.string.sample_time));
                postViewHolder.descriptionText.setText(context.getResources().getString(R.string.this_is_a_sample_content));
                postViewHolder.userProfileImage.setImageResource(R.color.grey);
                // Resources.getDrawable without a theme is used for the rounded placeholder
                // background behind each text.
                postViewHolder.userNameText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
                postViewHolder.timeText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
                postViewHolder.descriptionText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
                // The success callback binds into the holder captured here, at the post's index
                // when the lookup completes, while the holder still shows that post.
                final Post post = posts.get(postPos);
                // Reads the author's user document by the post's uid; a failed read shows a toast
                // and leaves the placeholder in place.
                firestore.collection(context.getResources().getString(R.string.users)).document(posts.get(postPos).getUid()).get()
                        .addOnSuccessListener(snapshot -> bindPostUser(posts.indexOf(post), postViewHolder, snapshot))
                        .addOnFailureListener(this::showError);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The numbers match getItemViewType: 0 inflates the profile header, 1 the compose header,
        // and anything else a post card.
        if (viewType==0){
            View v= LayoutInflater.from(context).inflate(R.layout.user_head, parent, false);
            return new UserHeaderViewHolder(v);
        }else if (viewType==1) {
            View v= LayoutInflater.from(context).inflate(R.layout.post_head, parent, false);
            return new PostHeaderViewHolder(v);
        }else {
            View v= LayoutInflater.from(context).inflate(R.layout.post_card, parent, false);
            return new PostViewHolder(v);
        }
    }

    /**
     * Loads its profile once, in the constructor, because onBindViewHolder ignores header holders;
     * a rebind of this row does not reload it.
     */
    class UserHeaderViewHolder extends RecyclerView.ViewHolder {

        private final ProgressBar progressBar;

        private final AppCompatTextView userNameText;

        private final CircleImageView userImage;

        private final AppCompatTextView userEmailText;

        private final AppCompatTextView userStatusText;

        /**
         * Root of the Realtime Database; the presence data sits under users/{userId}.
         */
        private final DatabaseReference database=FirebaseDatabase.getInstance().getReference();

        UserHeaderViewHolder(View v) {
            super(v);
            userStatusText=v.findViewById(R.id.userStatus);
            userNameText=v.findViewById(R.id.userName);
            userImage=v.findViewById(R.id.userImage);
            userEmailText=v.findViewById(R.id.userEmail);
            progressBar=v.findViewById(R.id.userProgress);
            // Without a userId no lookup runs, and the progress bar stays visible.
            if (userId==null) return;
            firestore.collection(context.getString(R.string.users)).document(userId).get()
                    .addOnSuccessListener(this::bindUser)
                    .addOnFailureListener(this::onUserLoadError);
        }

        /**
         * Acts only when the document exists; a missing document leaves the progress bar showing
         * and the fields empty.
         */
        private void bindUser(DocumentSnapshot documentSnapshot){
            if (documentSnapshot.exists()){
                // The display name joins the first-name and last-name fields with a single space.
                String name=documentSnapshot.getString(context.getString(R.string.fname)) + " " +documentSnapshot.getString(context.getString(R.string.lname));
                String image=documentSnapshot.getString(context.getString(R.string.image));
                String thumb=documentSnapshot.getString(context.getString(R.string.thumbnail));
                // Glide is used when either URL is present: it loads the full image with the
                // thumbnail request as a quick preview. Both listener callbacks return false so
                // Glide still sets the result or error drawable itself.
                if (image != null || thumb != null) {
                    GlideRequestHelper.getRequestManager(context).load(image).thumbnail(GlideRequestHelper.getRequestManager(context).load(thumb)).placeholder(R.drawable.ic_user).diskCacheStrategy(DiskCacheStrategy.DATA).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable drawable, Object o, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object o, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    }).into(userImage);
                }else {
                    userImage.setImageResource(R.drawable.ic_user);
                }
                userNameText.setText(name);
                userEmailText.setText(documentSnapshot.getString(context.getString(R.string.emailAd)));
                // Watches the whole users/{userId} node, so any change under it re-runs the status
                // logic below.
                com.google.firebase.database.Query usersReference=database.child(context.getResources().getString(R.string.users)).child(userId);
                ValueEventListener statusListener=new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull com.google.firebase.database.DataSnapshot snapshot) {
                        // Three outcomes. A presence child that is true gives a green title-cased
                        // presence label. A false presence with a time child gives a grey relative
                        // time. Any other case, including no presence child at all, gives the grey
                        // offline label.
                        if (snapshot.hasChild(context.getResources().getString(R.string.presence))){
                            // The presence child is cast straight to Boolean, so it is expected to
                            // be stored as a boolean.
                            if ((Boolean) snapshot.child(context.getResources().getString(R.string.presence)).getValue()) {
                                userStatusText.setTextColor(context.getResources().getColor(R.color.positive_green));
                                userStatusText.setText("Status : "+ TitleCaseHelper.toTitleCase(context.getResources().getString(R.string.presence)));
                            }else {
                                if (snapshot.child(context.getResources().getString(R.string.time)).getValue() != null) {
                                    // The time child is cast to Long and passed to TimeAgo as a
                                    // millisecond timestamp.
                                    long time = ((Long) snapshot.child(context.getResources().getString(R.string.time)).getValue());
                                    String lastSeen = com.github.marlonlom.utilities.timeago.TimeAgo.using(time);
                                    userStatusText.setTextColor(context.getResources().getColor(R.color.grey));
                                    userStatusText.setText("Status : Online "+lastSeen);
                                } else{
                                    userStatusText.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                                    userStatusText.setText("Status : "+TitleCaseHelper.toTitleCase(context.getResources().getString(R.string.offline)));
                                }
                            }
                        }else{
                            userStatusText.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                            userStatusText.setText("Status : "+TitleCaseHelper.toTitleCase(context.getResources().getString(R.string.offline)));
                        }
                    }

                    // A cancelled listener leaves the status text showing its last value.
                    @Override
                    public void onCancelled(@NonNull com.google.firebase.database.DatabaseError error) {
                    }
                };
                // The listener stays registered after this bind; it is stored on the adapter so
                // that onDetachedFromRecyclerView can remove it.
                usersReference.addValueEventListener(statusListener);
                presenceListener=statusListener;
                // The progress bar hides only after an existing document has been bound.
                progressBar.setVisibility(View.GONE);
            }
        }

        private void onUserLoadError(Exception e) {
            Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The position comes from posts.indexOf(post) at the moment the callback runs, so it follows
     * the Post object even if the list shifted during the lookup.
     */
    private void bindPostUser(int position, PostViewHolder postViewHolder, DocumentSnapshot doc) {
        // A null snapshot leaves the placeholder as it is.
        if (doc == null) return;
        // The post left the list, or this holder now shows another post.
        if (position < 0 || toPostPosition(postViewHolder.getAdapterPosition()) != position) return;
        // TimeAgo turns the post's time into a relative phrase. The first character is then
        // upper-cased and the rest lower-cased, so for example about an hour ago becomes About an
        // hour ago. The substring calls need a non-empty phrase.
        String timePosted = com.github.marlonlom.utilities.timeago.TimeAgo.using(posts.get(position).getTime());
        String formatted = timePosted.substring(0, 1).toUpperCase()
                + timePosted.substring(1).toLowerCase();

        // Author fields come from the fetched user document and post fields from the list. A
        // document without a boolean isRegularUser passes null as regular, and bind then returns
        // early with the placeholder still showing.
        postViewHolder.bind(
                posts.get(position).DocumentID,
                posts.get(position).getUid(),
                doc.getString(context.getResources().getString(R.string.fname))
                        + " "
                        + doc.getString(context.getResources().getString(R.string.lname)),
                posts.get(position).getDescription(),
                formatted,
                doc.getString(context.getResources().getString(R.string.image)),
                doc.getString(context.getResources().getString(R.string.thumbnail)),
                posts.get(position).getImage(),
                posts.get(position).getThumbnail(),
                doc.getBoolean(context.getResources().getString(R.string.isRegularUser)),
                position
        );
    }

    /**
     * Failure handler for the author lookup started in onBindViewHolder.
     */
    private void showError(Exception e) {
        Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty posts list still shows one row.
        return  posts.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Keeps the identity of the post it last bound (author uid, document id, image URL), which the
     * click handlers and the context menu read when they fire, not when they were set.
     */
    class PostViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener{
        private final AppCompatTextView userNameText;

        private final AppCompatTextView likeText;

        private final AppCompatTextView timeText;

        private final AppCompatTextView readMoreText;

        // LinearLayoutCompat
        private final LinearLayoutCompat verifiedLayout;

        // TextView
        private final AppCompatTextView announcementText;

        private final AppCompatTextView descriptionText;

        // ShimmerLayout
        private final ShimmerLayout shimmerLayout;

        //ImageButton
        private final AppCompatImageButton moreButton;

        // CircleImageView
        private final CircleImageView userBadge;

        private final CircleImageView userProfileImage;

        // PhotoView
        private final PhotoView feedImage;

        // AppCompatImageView
        private final AppCompatImageView bannerImage;

        // LinearLayoutCompat
        private final LinearLayoutCompat optionsLayout;

        private final AppCompatTextView commentText;
        /**
         * Author uid of the bound post; the context menu compares it with the signed-in user to
         * offer edit and delete.
         */
        private String postUid;
        /**
         * Image URL of the bound post; null switches the third menu item from download to close.
         */
        private String imageUrl;
        /**
         * Firestore id of the bound post, used by the likers list, edit and delete.
         */
        private String documentId;
        // The count and like listeners this holder registered for the post it last bound.
        private ListenerRegistration commentRegistration, likeRegistration, likedRegistration;

        PostViewHolder(View itemView) {
            super(itemView);
            // The whole card creates the context menu, so the more button and a long press both
            // end up in onCreateContextMenu.
            itemView.setOnCreateContextMenuListener(this);
            // ShimmerLayout
            shimmerLayout=itemView.findViewById(R.id.shimmer_Post);

            userNameText=itemView.findViewById(R.id.userName);
            likeText=itemView.findViewById(R.id.likeTxt);
            timeText=itemView.findViewById(R.id.timePosted);
            readMoreText=itemView.findViewById(R.id.readMore);
            descriptionText=itemView.findViewById(R.id.descriptionTxt);
            verifiedLayout=itemView.findViewById(R.id.verifiedPost);
            announcementText=itemView.findViewById(R.id.annonText);
            bannerImage=itemView.findViewById(R.id.banner_image);
            userBadge=itemView.findViewById(R.id.userBadge);
            userProfileImage=itemView.findViewById(R.id.ivUserProfile);
            moreButton=itemView.findViewById(R.id.btnMore);
            feedImage=itemView.findViewById(R.id.feedImage);
            optionsLayout=itemView.findViewById(R.id.linearOptions);
            commentText=itemView.findViewById(R.id.commentTxt);
        }

        @SuppressLint("SetTextI18n")
        void bind(final String documentId, final String uid, final String name, final String description, final String time, final String userImage, final String userThumbnail, final String postImage, final String postThumbnail, final Boolean regular, final int position) {
            // An early return leaves the holder in its reset or placeholder state; regular is null
            // when the author document lacks a boolean isRegularUser.
            if (detached || context == null || regular == null) return;
            // Caches the author data on the Post, so the next onBindViewHolder for it takes the
            // direct path without a Firestore read.
            posts.get(position).setHelperClass(new HelperClass(name, userImage, userThumbnail, time, regular));
            postUid=uid;
            this.documentId=documentId;
            imageUrl=postImage;
            userNameText.setText(name);
            timeText.setText(time);
            descriptionText.setText(description);
            // Removing the backgrounds drops the rounded grey shapes the placeholder path put
            // behind these texts.
            userNameText.setBackground(null);
            timeText.setBackground(null);
            descriptionText.setBackground(null);
            // Linkify.ALL turns web URLs, email addresses and phone numbers in the description
            // into tappable links.
            Linkify.addLinks(descriptionText, Linkify.ALL);

            // With neither avatar URL the default user icon is set directly; otherwise Glide loads
            // the full image with the thumbnail as preview.
            if (userImage == null && userThumbnail == null) userProfileImage.setImageResource(R.drawable.ic_user);
            else GlideRequestHelper.getRequestManager(context).load(userImage).thumbnail(GlideRequestHelper.getRequestManager(context).load(userThumbnail)).placeholder(R.drawable.ic_user).diskCacheStrategy(DiskCacheStrategy.DATA).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable drawable, Object o, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object o, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }
            }).into(userProfileImage);

            // The feed image appears only when the post has a full image or a thumbnail URL.
            if (postImage == null && postThumbnail == null) feedImage.setVisibility(View.GONE);
            else {
                feedImage.setVisibility(View.VISIBLE);
                GlideRequestHelper.getRequestManager(context).load(postImage).thumbnail(GlideRequestHelper.getRequestManager(context).load(postThumbnail)).placeholder(R.drawable.ic_user).diskCacheStrategy(DiskCacheStrategy.DATA).into(feedImage);
            }
            // The uid is captured for this bind, so a tap opens the author of the post shown at
            // that moment.
            userProfileImage.setOnClickListener(v -> openUserProfile(uid,v));

            // Badge and announcement appear only for non-regular authors in the general feed. For
            // example, with regular false, isProfileView false and hasUserHeader false, the badge
            // shows and the announcement reads the announced-by string, a line break, then the
            // name.
            if (isProfileView || regular || hasUserHeader) {
                userBadge.setVisibility(View.INVISIBLE);
                verifiedLayout.setVisibility(View.GONE);
                announcementText.setVisibility(View.GONE);
            } else {
                userBadge.setVisibility(View.VISIBLE);
                announcementText.setText(context.getString(R.string.announced_by_n) + "\n" + name);
                verifiedLayout.setVisibility(View.VISIBLE);
                announcementText.setVisibility(View.VISIBLE);
            }
            // Stopped here for both bind paths; the placeholder path started it in
            // onBindViewHolder.
            shimmerLayout.stopShimmerAnimation();
            // The more button hands itself to optionsLayout.showContextMenuForChild as the child
            // view.
            moreButton.setOnClickListener(optionsLayout::showContextMenuForChild);

            // The listeners this holder registered for its previous post stop first.
            if (commentRegistration != null) commentRegistration.remove();
            if (likeRegistration != null) likeRegistration.remove();
            if (likedRegistration != null) likedRegistration.remove();

            // get comment count
            posts.get(position).setCommentListener(firestore
                    .collection(context.getResources().getString(R.string.posts))
                    .document(posts.get(position).DocumentID)
                    .collection(context.getResources().getString(R.string.comments))
                    .addSnapshotListener(this::updateCommentCount));
            // Reads back the registration just stored on the Post, so the holder and the Post
            // refer to the same comment listener.
            commentRegistration = posts.get(position).commentListener;

            // get like count
            posts.get(position).setLikeListener(firestore
                    .collection(context.getResources().getString(R.string.posts))
                    .document(posts.get(position).DocumentID)
                    .collection(context.getResources().getString(R.string.likes))
                    .addSnapshotListener(this::updateLikeCount));
            // Same pattern as the comment listener, for the size of the likes collection.
            likeRegistration = posts.get(position).likeListener;

            // get liked state
            if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getEmail() != null && !FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()){
                // This registration is also written into the Post's likeListener field, replacing
                // the like-count registration stored there just above; the holder still keeps both
                // in its own fields.
                posts.get(position).likeListener=firestore
                        .collection(context.getResources().getString(R.string.posts))
                        .document(posts.get(position).DocumentID)
                        .collection(context.getResources().getString(R.string.likes))
                        .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                        .addSnapshotListener(this::updateLikedState);
                // Kept separately so the next bind can remove the liked-state listener as well.
                likedRegistration = posts.get(position).likeListener;
            }
            // Each tap reads the like document and then toggles it; see likePost.
            likeText.setOnClickListener(v -> onLikeClick(documentId, v));
            // The name is the display name built for this bind and is passed on as the comment
            // screen's title extra.
            commentText.setOnClickListener(v -> openComments(documentId, name, v));
            // The read-more label is drawn underlined.
            readMoreText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            // Layout is null before the first layout pass, so a freshly created card shows no
            // read-more until a later bind. Otherwise it appears only when the last visible line
            // is ellipsized.
            if (descriptionText.getLayout() != null && descriptionText.getLayout().getEllipsisCount(descriptionText.getLayout().getLineCount() - 1) > 0){
                readMoreText.setVisibility(View.VISIBLE);
            }else readMoreText.setVisibility(View.GONE);
            // Tapping read-more switches between the full text and five lines; see
            // toggleDescription.
            readMoreText.setOnClickListener(this::toggleDescription);
            // Tapping the image acts as a tap on the card, which opens the post detail screen.
            feedImage.setOnClickListener(this::openImage);
            // All arguments are captured now, so the detail screen gets the values of this bind
            // even if the holder is reused later.
            itemView.setOnClickListener(v -> openPostDetail(postImage, postThumbnail, uid, time, description, userImage, name, documentId, v));
            // A long press opens the options menu through the more button.
            itemView.setOnLongClickListener(this::showOptionsMenu);
            // Revealed only now, so a card whose bind returned early never offers the menu.
            moreButton.setVisibility(View.VISIBLE);
            optionsLayout.setVisibility(View.VISIBLE);
            // load banner
            if (position % 5 == 0 && !hasUserHeader && regular && CampaignModel.isTARGET() && CampaignModel.isFetchAds()){
                // loadBanner writes the shared bannerUrl and bannerRedirect fields that the next
                // lines read.
                loadBanner();
                // The banner view becomes visible even if the URL or redirect is null, so it then
                // keeps whatever it showed before.
                bannerImage.setVisibility(View.VISIBLE);
                if (bannerUrl != null && bannerRedirect != null){
                    GlideRequestHelper.getRequestManager(context).load(bannerUrl).placeholder(R.drawable.top_logo).diskCacheStrategy(DiskCacheStrategy.DATA).into(bannerImage);
                    // Copied to a local so this banner's click keeps its own redirect after later
                    // binds change the shared field.
                    String redirect = bannerRedirect;
                    bannerImage.setOnClickListener(v -> openBannerLink(redirect));
                    // Advances the rotation for the next banner slot; with three banners the index
                    // goes 0, 1, 2, then 3, which loadBanner wraps back to 0.
                    bannerIndex +=1;
                }
            }else if (!detached){
                bannerImage.setVisibility(View.GONE);
            }
        }

        /**
         * Returns true to consume the long press so it is not handled as a click as well.
         */
        private boolean showOptionsMenu(View v) {
            moreButton.performClick();
            return true;
        }

        private void openImage(View v){
            itemView.performClick();
        }

        /**
         * Any max line count other than Integer.MAX_VALUE counts as collapsed. Expanding removes
         * the ellipsis and the line limit; collapsing goes back to five lines ending in an
         * ellipsis.
         */
        private void toggleDescription(View v) {
            if (descriptionText.getMaxLines() != Integer.MAX_VALUE) {
                descriptionText.setEllipsize(null);
                descriptionText.setMaxLines(Integer.MAX_VALUE);
                readMoreText.setText(context.getString(R.string.show_less));
            } else{
                descriptionText.setMaxLines(5);
                descriptionText.setEllipsize(TextUtils.TruncateAt.END);
                readMoreText.setText(context.getString(R.string.show_more));
            }
        }

        // Like Update

        private void onLikeClick(String documentId, View v) {
            likePost(documentId);
        }

        /**
         * A listener error leaves the icon alone. An existing like document for the signed-in user
         * shows the solid heart; otherwise the outline shows.
         */
        private void updateLikedState(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
            if (e != null) return;
            if (snapshot != null && snapshot.exists()) {
                likeText.setCompoundDrawablesWithIntrinsicBounds(
                        context.getDrawable(R.drawable.ic_favorite_solid),
                        null, null, null
                );
            } else {
                likeText.setCompoundDrawablesWithIntrinsicBounds(
                        context.getDrawable(R.drawable.ic_favorite_stroke),
                        null, null, null
                );
            }
            // A padding of 20 pixels between icon and text, repeated by every method that swaps
            // the like icon.
            likeText.setCompoundDrawablePadding(20);
        }

        // like model update

        private void updateLikeCount(QuerySnapshot value, FirebaseFirestoreException e) {
            if (e != null) return;
            try {
                if (value != null) {
                    if (value.isEmpty()) {
                        setLikeCount(0);
                    } else {
                        setLikeCount(value.size());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        /**
         * Same rule as the like count, applied to the comments collection.
         */
        private void updateCommentCount(QuerySnapshot value, FirebaseFirestoreException e) {
            if (e != null) return;
            try {
                if (value != null) {
                    if (value.isEmpty()) {
                        setCommentCount(0);
                    } else {
                        setCommentCount(value.size());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        // open Comments

        private void openComments(String documentId, String name, View v) {
            // Passes the post id under the itemId key and the author's display name under the
            // sample_name key.
            context.startActivity(new Intent(context, CommentsActivity.class)
                    .putExtra(context.getString(R.string.itemId), documentId)
                    .putExtra(context.getString(R.string.sample_name), name)
            );
        }

        // Open User Profile

        private void openUserProfile(final String uid, View v){
            // Tapping an avatar in profile view does nothing. Otherwise the avatar pulses and a
            // UserPostsFragment dialog opens for that uid; the context must be an
            // AppCompatActivity or the cast throws.
            if (isProfileView) return;
            animatePulse(userProfileImage);
            Bundle bundle = new Bundle();
            bundle.putString(context.getString(R.string.uid), uid);
            UserPostsFragment userProfile=new UserPostsFragment();
            userProfile.setArguments(bundle);
            userProfile.show(((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager(), "Profile");
        }

        // open Post details

        private void openPostDetail(final String image, final String thumbnail, final String uid, final String time, final String description, final String userImage, final String userName, final String itemId, View v){
            // Only posts with an image or a thumbnail open the detail screen; tapping a text-only
            // card does nothing.
            if (image != null || thumbnail != null){
                context.startActivity(new Intent(context, FullPostViewActivity.class)
                        .putExtra(context.getString(R.string.uid), uid)
                        .putExtra(context.getString(R.string.image), image)
                        .putExtra(context.getString(R.string.time), time)
                        .putExtra(context.getString(R.string.description), description)
                        .putExtra(context.getString(R.string.thumbnail),thumbnail)
                        .putExtra(context.getString(R.string.userImage), userImage)
                        .putExtra(context.getString(R.string.sample_name), userName)
                        .putExtra(context.getString(R.string.itemId), itemId)
                );
            }
        }

        // Open Banner Link

        private void openBannerLink(String bannerRedirect) {
            // An unparsable redirect or a URI that no app can open raises an exception, which is
            // shown as a toast.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bannerRedirect)));
            } catch (Exception e) {
                Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        //Likes methods

        void removeLike(String uid, String documentId){
            // Deletes posts/{documentId}/likes/{uid}; success shows the outline icon, and failure
            // puts back the solid icon through onLikeDeleteFailed.
            firestore
                    .collection(context.getResources().getString(R.string.posts))
                    .document(documentId)
                    .collection(context.getResources().getString(R.string.likes))
                    .document(uid)
                    .delete()
                    .addOnSuccessListener(this::showUnliked)
                    .addOnFailureListener(this::onLikeDeleteFailed);
        }

        void setCommentCount(int count) {
            // The formatted count is followed by the fixed label Komentar, whatever the count.
            commentText.setText(countFormatter.formatCount(count) + " Komentar");
        }

        /**
         * Runs after the like document has been written; the liked-state listener may also redraw
         * the same icon.
         */
        private void showLiked(Void aVoid) {
            likeText.setCompoundDrawablesWithIntrinsicBounds(
                    context.getDrawable(R.drawable.ic_favorite_solid),
                    null, null, null
            );
            likeText.setCompoundDrawablePadding(20);
        }

        /**
         * This handles a failed like write, so the icon goes back to the unliked
         * outline.
         */
        private void onLikeWriteFailed(Exception e) {
            Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
            likeText.setCompoundDrawablesWithIntrinsicBounds(
                    context.getDrawable(R.drawable.ic_favorite_stroke),
                    null, null, null
            );
            likeText.setCompoundDrawablePadding(20);
        }

        void likePost(String documentId) {
            // A signed-out user, or one whose email is null or empty, only gets a toast.
            if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                Toast.makeText(context, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            Map<String, Object> like = new HashMap<>();
            // The like document stores only the time of the tap, in epoch milliseconds.
            like.put(context.getResources().getString(R.string.time), new Date().getTime());
            // Reads the current like document first, so a second tap removes the like rather than
            // writing it again.
            firestore.collection(context.getResources().getString(R.string.posts))
                    .document(documentId)
                    .collection(context.getResources().getString(R.string.likes))
                    .document(uid)
                    .get()
                    .addOnSuccessListener(snapshot -> toggleLike(uid, documentId, like, snapshot))
                    .addOnFailureListener(this::onLikeReadFailed);
        }

        /**
         * A null snapshot does nothing. An existing document means the user already likes the
         * post, so it is deleted; otherwise it is created with the time map.
         */
        private void toggleLike(String uid, String documentId, Map<String, Object> like, DocumentSnapshot snapshot) {
            if (snapshot == null) return;
            if (snapshot.exists()) {
                removeLike(uid, documentId);
            } else {
                firestore.collection(context.getResources().getString(R.string.posts))
                        .document(documentId)
                        .collection(context.getResources().getString(R.string.likes))
                        .document(uid)
                        .set(like)
                        .addOnSuccessListener(this::showLiked)
                        .addOnFailureListener(this::onLikeWriteFailed);
            }
        }

        /**
         * This handles a failed unlike delete, so the icon goes back to the
         * solid liked state.
         */
        private void onLikeDeleteFailed(Exception e) {
            Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
            likeText.setCompoundDrawablesWithIntrinsicBounds(
                    context.getDrawable(R.drawable.ic_favorite_solid),
                    null, null, null
            );
            likeText.setCompoundDrawablePadding(20);
        }

        /**
         * Runs after the like document has been deleted.
         */
        private void showUnliked(Void aVoid) {
            likeText.setCompoundDrawablesWithIntrinsicBounds(
                    context.getDrawable(R.drawable.ic_favorite_stroke),
                    null, null, null
            );
            likeText.setCompoundDrawablePadding(20);
        }

        /**
         * A failed read of the like document shows a toast and the outline icon.
         */
        private void onLikeReadFailed(Exception e) {
            Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
            likeText.setCompoundDrawablesWithIntrinsicBounds(
                    context.getDrawable(R.drawable.ic_favorite_stroke),
                    null, null, null
            );
            likeText.setCompoundDrawablePadding(20);
        }

        void setLikeCount(int count) {
            // Only counts above 1 take the plural: 0 shows 0 Like, 1 shows 1 Like, and 2 shows 2
            // Likes.
            final String suffix = count > 1 ? " Likes" : " Like";
            likeText.setText(countFormatter.formatCount(count) + suffix);
            // The long press that opens the likers list is attached only once the first like count
            // has arrived.
            likeText.setOnLongClickListener(this::openLikers);
        }

        private boolean openLikers(
                View v
        ){
            // Passes the path posts/{documentId}/likes as one string, using the holder's
            // documentId at the time of the press.
            context.startActivity(
                    new Intent(context, UserListActivity.class).putExtra(
                            context.getString(R.string.itemId),
                            context.getString(R.string.posts) + "/" + documentId + "/" +
                                    context.getString(R.string.likes)
                    )
            );
            return true;
        }

        /*~~ Context menu creation ~~*/

        @Override
        public void onCreateContextMenu(
                ContextMenu menu,
                View v,
                ContextMenu.ContextMenuInfo menuInfo
        ) {
            // The post's author gets edit (id 0) and delete (id 1); a user whose uid equals
            // CampaignModel.getUID gets delete only. Every user gets id 2, labelled close for
            // posts without an image and download otherwise.
            FirebaseUser auth = FirebaseAuth.getInstance().getCurrentUser();
            if (auth != null && auth.getUid().equals(postUid)){
                menu.add(0, 0, 0, context.getString(R.string.edit_post))
                        .setOnMenuItemClickListener(this);
                menu.add(0, 1, 1, context.getString(R.string.delete_post))
                        .setOnMenuItemClickListener(this);
            }else if (auth != null && auth.getUid().equals(CampaignModel.getUID())){
                menu.add(0, 1, 1, context.getString(R.string.delete_post))
                        .setOnMenuItemClickListener(this);
            }
            if (imageUrl == null)
                menu.add(0, 2, 2, context.getString(R.string.close))
                        .setOnMenuItemClickListener(this);
            else menu.add(0, 2, 2, context.getString(R.string.download_image))
                    .setOnMenuItemClickListener(this);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Item ids follow onCreateContextMenu: 0 edits, 1 deletes, 2 closes or downloads.
            switch (item.getItemId()){
                case 0:
                    // Opens the editor with the update_p action and the current description text,
                    // post id, author uid and image URL.
                    context.startActivity(new Intent(context, CreatePostActivity.class)
                            .setAction("update_p")
                            .putExtra("desc", descriptionText.getText().toString())
                            .putExtra(context.getString(R.string.itemId), documentId)
                            .putExtra("user_id", postUid)
                            .putExtra("uri", imageUrl)
                    );
                    break;
                case 1:
                    // Deletes the post document right away, with no confirmation step.
                    firestore
                            .collection(context.getString(R.string.posts))
                            .document(documentId)
                            .delete();
                    break;
                case 2:
                    // Close only collapses the item; the menu then dismisses as usual.
                    if (imageUrl == null) {
                        item.collapseActionView();
                    }else {
                        // Without the write permission the download does not start; the user is
                        // asked for it and has to choose download again.
                        if (androidx.core.content.ContextCompat.checkSelfPermission(context,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            checkWritePermission(feedImage);
                        }else {
                            // From Android O on, the download service is started as a foreground
                            // service; older versions use a plain startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(
                                        new Intent(context, DownloadTask.class)
                                                .putExtra(
                                                        "extra_download_path",
                                                        imageUrl
                                                )
                                );
                            } else {
                                context.startService(
                                        new Intent(context, DownloadTask.class)
                                                .putExtra(
                                                        "extra_download_path",
                                                        imageUrl
                                                )
                                );
                            }
                        }
                    }
                    break;
            }
            // Returning false lets the menu system carry on with its usual handling after this
            // one.
            return false;
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Called when the RecyclerView lets go of this adapter; from then on bind stops writing to
        // views.
        super.onDetachedFromRecyclerView(recyclerView);
        detached = true;
        if (authListener != null) FirebaseAuth.getInstance().removeAuthStateListener(authListener);
        // Rebuilds the same users/{userId} path the profile header used, so removing the listener
        // matches where it was added.
        if (presenceListener != null) FirebaseDatabase.getInstance().getReference().child(context.getResources().getString(R.string.users)).child(userId).removeEventListener(presenceListener);
    }

    private void animatePulse(View v){
        // A 700 ms pulse that gives feedback on the tapped avatar.
        YoYo.with(Techniques.Pulse)
                .duration(700)
                .playOn(v);
    }

    /**
     * The compose header: tapping the row starts a new post, the camera button starts a photo
     * post, and the icon shows the signed-in user's thumbnail.
     */
    class PostHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private final CircleImageView headerIcon;

        PostHeaderViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            // CircleImageView
            headerIcon=itemView.findViewById(R.id.postHeaderIcon);
            // ImageButton
            ImageButton cameraButton=itemView.findViewById(R.id.cameraBtn);
            // FirebaseAuth
            authListener = this::onAuthStateChanged;
            // Registered in the constructor and stored on the adapter, so
            // onDetachedFromRecyclerView can remove it.
            FirebaseAuth.getInstance().addAuthStateListener(authListener);
            cameraButton.setOnClickListener(this::onCameraClick);
            // Getting the current authenticated user
            FirebaseUser user=FirebaseAuth.getInstance().getCurrentUser();
            // Only users with a non-empty email get a lookup; everyone else sees the default icon.
            if (user != null && user.getEmail() != null && !user.getEmail().isEmpty()) {
                // Both failure listeners run when the lookup fails, so each failure shows two
                // toasts.
                firestore.collection(context.getString(R.string.users)).document(user.getUid()).get()
                        .addOnSuccessListener(this::loadHeaderIcon)
                        .addOnFailureListener(this::onHeaderUserError)
                        .addOnFailureListener(this::onHeaderIconError);
            } else headerIcon.setImageResource(R.drawable.ic_user);
        }

        private void onAuthStateChanged(FirebaseAuth firebaseAuth) {
            // Resets the icon only on sign-out; a later sign-in does not reload the thumbnail
            // here.
            if (firebaseAuth.getCurrentUser() == null) headerIcon.setImageResource(R.drawable.ic_user);
        }

        private void onCameraClick(View v) {
            // Signed-out users, or users whose email is null or empty, get a toast instead of the
            // editor.
            if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                Toast.makeText(context, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
            } else {
                // The p_up action and the user's uid tell the editor to start from the camera
                // button.
                context.startActivity(new Intent(context, CreatePostActivity.class).setAction("p_up").putExtra("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid()));
            }
        }

        private void loadHeaderIcon(DocumentSnapshot doc) {
            // Only the thumbnail field is used; a missing document leaves the icon unchanged.
            if (doc.exists()) {
                String thumbnail = doc.getString(context.getString(R.string.thumbnail));
                if (thumbnail!=null){
                    GlideRequestHelper.getRequestManager(context).load(thumbnail).placeholder(R.drawable.ic_user).diskCacheStrategy(DiskCacheStrategy.DATA).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable drawable, Object o, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object o, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    }).into(headerIcon);
                }else {
                    headerIcon.setImageResource(R.drawable.ic_user);
                }
            }
        }

        private void onHeaderUserError(Exception e) {
            Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }

        private void onHeaderIconError(Exception e) {
            Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }

        @Override
        public void onClick(View v) {
            // The same sign-in check as the camera button, but the editor opens with the post
            // action.
            if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                Toast.makeText(context, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
            } else {
                context.startActivity(new Intent(context, CreatePostActivity.class).setAction("post").putExtra("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid()));
            }
        }
    }

    /**
     * CampaignModel.getBANNERS is parsed as a JSON array of objects, each with url and redirect.
     * The index wraps to 0 only when it equals the length; since bind advances it by one after
     * each loaded banner, it never passes the length. An empty array fails at getJSONObject(0), is
     * reported to Crashlytics, and leaves the fields unchanged.
     */
    private void loadBanner(){
        try {
            JSONArray array = new JSONArray(CampaignModel.getBANNERS());
            if (bannerIndex == array.length()) bannerIndex=0;
            JSONObject jsonObject = array.getJSONObject(bannerIndex);
            bannerUrl = jsonObject.getString("url");
            bannerRedirect = jsonObject.getString("redirect");
        }catch (JSONException e){
            e.printStackTrace();
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void requestWritePermission(View v){
        // Request code 0 is the same one used in checkWritePermission; the result is delivered to
        // the hosting activity.
        androidx.core.app.ActivityCompat.requestPermissions(((androidx.appcompat.app.AppCompatActivity) context),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    private void checkWritePermission(View v){
        // When Android says a rationale should be shown, a snackbar on the given view explains it
        // and offers ALLOW; otherwise a short toast shows and the permission is requested straight
        // away.
        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(((androidx.appcompat.app.AppCompatActivity) context), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // Explain why the permission is needed and let the user request it from the snackbar
            Snackbar snackbar = Snackbar.make(v, "Write permission is required to save image to gallery", Snackbar.LENGTH_LONG);
            // The ALLOW action runs requestWritePermission, which makes the same request as the
            // direct branch below.
            snackbar.setAction("ALLOW", this::requestWritePermission);
            snackbar.show();

        } else {
            // No explanation needed, we can request the permission.
            Toast.makeText(context, "Permission Required!", Toast.LENGTH_SHORT).show();
            androidx.core.app.ActivityCompat.requestPermissions(((androidx.appcompat.app.AppCompatActivity) context),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0 /* req code */);
        }
    }
}
