/*
 * Shows a chat channel's messages in a RecyclerView, with an outgoing bubble for the signed-in
 * user's messages and an incoming bubble for everyone else's. An incoming message first shows
 * placeholder text while its author's user document is read from Firestore. onUserLoaded then
 * binds the author's name, avatar and badge and stores them on the Chat as a HelperClass, so later
 * binds of that message skip the read. If the author document no longer exists, the message is
 * deleted from the channel's comments collection. Once the adapter is detached, holder binds do
 * nothing, and readOnly turns off profile opening and makes incoming text white.
 */
package com.renbetro.nonton.bola.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.models.Chat;
import com.renbetro.nonton.bola.models.HelperClass;
import com.renbetro.nonton.bola.screens.UserPostsFragment;
import com.renbetro.nonton.bola.utils.GlideRequestHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final String channelId;
    private final List<Chat> chats;
    /**
     * Shared by the author lookups in onBindViewHolder and the comment deletion in onUserLoaded.
     */
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Fixed for the adapter's lifetime, so every incoming holder gets the same text colours and
     * profile-click behaviour.
     */
    private final boolean readOnly;
    // Set once the adapter is detached, so late callbacks no longer touch the views.
    private boolean detached;

    public ChatAdapter(Context context, List<Chat> chats, String channelId, boolean readOnly) {
        this.readOnly = readOnly;
        this.context = context;
        this.chats = chats;
        this.channelId = channelId;
    }

    class OutgoingHolder extends RecyclerView.ViewHolder {

        private final AppCompatTextView timeText;
        private final AppCompatTextView descriptionText;

        OutgoingHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.timeTxt);
            descriptionText = itemView.findViewById(R.id.descriptionTxt);
        }

        /**
         * The caller passes time already formatted. Linkify turns web addresses, email addresses
         * and phone numbers in the message into clickable links.
         */
        void bind(String time, String message) {
            if (!detached && context != null) {
                timeText.setText(time);
                descriptionText.setText(message);
                Linkify.addLinks(descriptionText, Linkify.ALL);
            }
        }
    }

    class IncomingHolder extends RecyclerView.ViewHolder {

        private final CircleImageView avatar;
        private final CircleImageView badge;
        private final AppCompatTextView nameText;
        private final AppCompatTextView timeText;
        private final AppCompatTextView descriptionText;

        IncomingHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.ivUserProfile);
            badge = itemView.findViewById(R.id.userBadge);
            nameText = itemView.findViewById(R.id.userName);
            timeText = itemView.findViewById(R.id.timeTxt);
            descriptionText = itemView.findViewById(R.id.descriptionTxt);
        }

        /**
         * Opens the author's posts as a dialog fragment, passing the uid under the key read from
         * R.string.uid. The cast needs the adapter's context to be an AppCompatActivity.
         */
        private void openProfile(String userUid, View v) {
            if (readOnly) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString(context.getString(R.string.uid), userUid);
            UserPostsFragment userPostsFragment = new UserPostsFragment();
            userPostsFragment.setArguments(bundle);
            userPostsFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "Profile");
        }

        /**
         * Returns without changing anything when regular is null, so the holder keeps the fetch
         * placeholder texts. Otherwise it stores the author data on the chat at position before
         * filling the views.
         */
        void bind(String uid, String name, String message, String time, String image, String thumbnail, Boolean regular, int position) {
            if (detached || context == null || regular == null) {
                return;
            }

            // Caching here lets onBindViewHolder take its HelperClass branch on later binds
            // instead of reading the users collection again.
            chats.get(position).setHelperClass(new HelperClass(name, image, thumbnail, time, regular));

            nameText.setText(name);

            timeText.setText("\u2022 " + time);

            descriptionText.setText(message);

            if (readOnly) {
                nameText.setTextColor(Color.WHITE);
                timeText.setTextColor(Color.WHITE);
                descriptionText.setTextColor(Color.WHITE);
            }

            Linkify.addLinks(descriptionText, Linkify.ALL);

            if (image == null && thumbnail == null) {
                avatar.setImageResource(R.drawable.ic_user);
            } else {
                // Shows the thumbnail request first and then the full image, with ic_user until
                // either arrives. DATA keeps the fetched source data in the disk cache. Both
                // listener methods return false, so Glide still sets the loaded image or the error
                // on the view itself.
                GlideRequestHelper.getRequestManager(context).load(image).thumbnail(GlideRequestHelper.getRequestManager(context).load(thumbnail)).placeholder(R.drawable.ic_user).diskCacheStrategy(DiskCacheStrategy.DATA).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(avatar);
            }

            // The badge marks users that are not regular users.
            if (!regular) {
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }

            // A new listener replaces the old one on each bind, so a recycled holder opens the
            // profile of the author it now shows.
            avatar.setOnClickListener(v -> openProfile(uid, v));
        }
    }

    /**
     * position is the chat's index in the list when the Firestore read finished, not when it
     * started.
     */
    private void onUserLoaded(int position, IncomingHolder holder, DocumentSnapshot documentSnapshot) {
        // The message left the list while its author was read.
        if (position == RecyclerView.NO_POSITION) return;
        if (documentSnapshot.exists()) {
            // The holder was recycled for another message meanwhile.
            if (holder.getAdapterPosition() != position) return;
            try {
                // Only the first character is upper-cased and the rest lower-cased. For example, a
                // string such as "a minute ago" becomes "A minute ago". An empty string would make
                // substring throw, and the catch below records that.
                String time = TimeAgo.using(chats.get(position).getTime());
                holder.bind(
                        chats.get(position).getUid(),
                        documentSnapshot.getString(context.getResources().getString(R.string.fname)) + " " + documentSnapshot.getString(context.getResources().getString(R.string.lname)),
                        chats.get(position).getDescription(),
                        time.substring(0, 1).toUpperCase() + time.substring(1).toLowerCase(),
                        documentSnapshot.getString(context.getResources().getString(R.string.image)),
                        documentSnapshot.getString(context.getResources().getString(R.string.thumbnail)),
                        documentSnapshot.getBoolean(context.getResources().getString(R.string.isRegularUser)),
                        position
                );
            } catch (Exception e) {
                // A failure while formatting or binding is reported to Crashlytics, and the holder
                // keeps its placeholder texts.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            // The author no longer exists, so the comment is removed.
            firestore.collection(context.getString(R.string.Channels))
                    .document(channelId)
                    .collection(context.getString(R.string.comments))
                    .document(chats.get(position).DocumentID).delete();
        }
    }

    /**
     * Shows the Firestore failure message briefly in a toast. Nothing is retried.
     */
    private void showError(Exception e) {
        Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    // 0 for messages of the signed-in user, 1 for everyone else's.
    @Override
    public int getItemViewType(int position) {
        // With no signed-in user, every message counts as incoming and gets type 1.
        if (FirebaseAuth.getInstance().getCurrentUser() != null &&
                chats.get(position).getUid().equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
            return 0;
        } else
            return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Uses the holder's current adapter position instead of the position argument, and skips
        // holders that are no longer bound to an item.
        final int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return;
        }

        if (holder instanceof OutgoingHolder) {
            OutgoingHolder outgoingHolder = (OutgoingHolder) holder;
            // Outgoing bubbles need no author lookup, so they are bound at once from the chat's
            // own time and text.
            String time = TimeAgo.using(chats.get(adapterPosition).getTime());
            outgoingHolder.bind(time.substring(0, 1).toUpperCase() + time.substring(1).toLowerCase(), chats.get(adapterPosition).getDescription());
        } else {
            IncomingHolder incomingHolder = (IncomingHolder) holder;

            // The author was already loaded once, so the cached values are bound without another
            // Firestore read.
            if (chats.get(adapterPosition).getHelperClass() != null) {
                incomingHolder.bind(
                        chats.get(adapterPosition).getUid(),
                        chats.get(adapterPosition).getHelperClass().getName(),
                        chats.get(adapterPosition).getDescription(),
                        chats.get(adapterPosition).getHelperClass().getFormattedTime(),
                        chats.get(adapterPosition).getHelperClass().getImage(),
                        chats.get(adapterPosition).getHelperClass().getThumbnail(),
                        chats.get(adapterPosition).getHelperClass().getRegular(),
                        adapterPosition
                );
            } else {
                // Placeholder text stays until the author's document arrives and bind replaces it.
                incomingHolder.nameText.setText(context.getResources().getString(R.string.fetch));
                incomingHolder.descriptionText.setText(context.getResources().getString(R.string.fetch));

                // The lookup is asynchronous. Its result is bound into this holder only while it
                // still shows this message, at the message's position when the result arrives.
                final Chat chat = chats.get(adapterPosition);
                // Each bind of a message that has no cached author starts its own read. Rebinding
                // the message before a result arrives can start several reads, and each one calls
                // onUserLoaded.
                firestore.collection(context.getString(R.string.users))
                        .document(chats.get(adapterPosition).getUid())
                        .get()
                        .addOnSuccessListener(documentSnapshot -> onUserLoaded(chats.indexOf(chat), incomingHolder, documentSnapshot))
                        .addOnFailureListener(e -> showError(e));
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 0 is the type getItemViewType returns for the signed-in user's own messages.
        if (viewType == 0) {
            return new OutgoingHolder(LayoutInflater.from(context).inflate(R.layout.outgoing_chat_bubble, parent, false));
        } else {
            return new IncomingHolder(LayoutInflater.from(context).inflate(R.layout.incoming_chat_bubble, parent, false));
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Pending Firestore callbacks can still run after this, but the bind methods then return
        // without touching views.
        detached = true;
    }
}
