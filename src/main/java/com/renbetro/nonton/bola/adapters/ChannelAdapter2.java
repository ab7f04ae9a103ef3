/*
 * Shows channels as cards in a RecyclerView. Each card's watch button does one of two things: it
 * marks the channel as currently watched, refreshes the old and new cards and posts the new index
 * on the EventBus, or it opens the full-screen player with the whole channel list, the clicked
 * position and a VAST URL picked once in the constructor. Each accepted watch click also adds one
 * to the channel's views field in Firestore, merged into a document named after the channel title.
 * Binding collapses cards whose isFull is 0. The detached flag, set when the adapter leaves its
 * RecyclerView, stops later binds from starting Glide loads.
 */
package com.renbetro.nonton.bola.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.activities.FullScreenPlayer;
import com.renbetro.nonton.bola.models.CampaignModel;
import com.renbetro.nonton.bola.models.Channel;
import com.renbetro.nonton.bola.models.LastSelectedChannel;
import com.renbetro.nonton.bola.utils.GlideRequestHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelAdapter2 extends RecyclerView.Adapter<ChannelAdapter2.ChannelViewHolder> {
    /**
     * Chooses between the two click behaviours, and whether the selected card's title gets the
     * "Currently Watching" prefix.
     */
    private final boolean showCurrentlyWatching;
    private final List<Channel> channels;
    private final Context context;
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Set only by onDetachedFromRecyclerView and never cleared, so once set every later bind shows
     * the launcher icon instead of loading a cover.
     */
    private boolean detached;
    /**
     * Keeps its initial value when ads are off or the VAST JSON is empty or fails to parse.
     */
    private String vastUrl = "";
    /**
     * Position of the channel marked as currently watching; -1 never equals a real position, so no
     * title gets the prefix. It changes only in onWatchClicked, and only when
     * showCurrentlyWatching is true.
     */
    private int selectedIndex;

    public ChannelAdapter2(List<Channel> channels, Context context, int selectedIndex, boolean showCurrentlyWatching) {
        this.selectedIndex = selectedIndex;
        this.channels = channels;
        this.showCurrentlyWatching = showCurrentlyWatching;
        this.context = context;
        // The ads flag is read once here, so vastUrl stays fixed for this adapter's lifetime.
        if (CampaignModel.isFetchAds()) {

            // Pick one of the configured VAST links at random
            try {
                JSONArray vastLinks = new JSONArray(CampaignModel.getVastLinks());
                // An empty array leaves vastUrl empty, as nextInt needs a bound above zero.
                if (vastLinks.length() == 0) return;
                // Example: with three links, nextInt(3) returns 0, 1 or 2, so each link has an
                // equal chance for each new adapter.
                JSONObject vastLink = vastLinks.getJSONObject(new Random().nextInt(vastLinks.length()));
                vastUrl = vastLink.getString("url");
            } catch (JSONException e) {
                // A malformed array, or a chosen entry without a url string, ends up here before
                // the assignment, so vastUrl keeps its initial value and the adapter still works.
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        // The holder's current position is used instead of the position argument, and a holder no
        // longer in the adapter returns before channels is indexed.
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return;
        }

        // Resets the card to neutral content, so a recycled holder shows nothing of its previous
        // channel if bind returns early.
        holder.channelNameView.setText(context.getString(R.string.fetch));
        holder.previewImageView.setImageResource(R.drawable.app_banner);
        // Example: with selectedIndex 2 and showCurrentlyWatching true, position 2 reads
        // "Currently Watching " plus its title and every other card shows the plain title. With
        // the flag false, no card gets the prefix.
        String displayTitle = selectedIndex != -1 && selectedIndex == adapterPosition &&
                showCurrentlyWatching ? "Currently Watching " + channels.get(adapterPosition).getTitle() : channels.get(adapterPosition).getTitle();
        // Zero-size params collapse the hidden card's space as well as hiding it. The else branch
        // has to restore visibility and width because holders are reused between hidden and shown
        // positions.
        if (channels.get(adapterPosition).getIsFull() == 0) {
            holder.parentView.setVisibility(View.GONE);
            holder.parentView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        } else {
            holder.parentView.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.cardWidth), FrameLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes raw pixels, so this gap does not scale with screen density.
            params.setMargins(5, 5, 5, 5);
            holder.parentView.setLayoutParams(params);
        }

        holder.bind(displayTitle, channels.get(adapterPosition).getCoverPhoto(), adapterPosition);

    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChannelViewHolder(LayoutInflater.from(context).inflate(R.layout.home_card_channel, parent, false));
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        detached = true;
    }

    /**
     * Holds one card's views. bind attaches click listeners that capture the position passed at
     * bind time, so a click uses the position from the last bind.
     */
    class ChannelViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatTextView channelNameView;
        private final CardView parentView;
        private final AppCompatImageView previewImageView;
        private final LinearLayoutCompat watchButton;

        ChannelViewHolder(View itemView) {
            super(itemView);
            channelNameView = itemView.findViewById(R.id.channelName);
            parentView = itemView.findViewById(R.id.parentView);
            previewImageView = itemView.findViewById(R.id.previewImage);
            watchButton = itemView.findViewById(R.id.watchBtn);

        }

        private void onWatchClicked(int adapterPosition, View view) {
            // Clicks on the already selected card or on a hidden card do nothing, and they add no
            // view count either.
            if (adapterPosition != selectedIndex && parentView.getVisibility() != View.GONE) {
                if (showCurrentlyWatching) {
                    // notifyItemChanged runs with the old index before selectedIndex changes and with the new one
                    // after. The new index is then posted on the default EventBus.
                    notifyItemChanged(selectedIndex);
                    selectedIndex = adapterPosition;
                    notifyItemChanged(selectedIndex);
                    EventBus.getDefault().post(new LastSelectedChannel(selectedIndex));
                } else {
                    // The player receives vastUrl under the project_id key, the clicked position,
                    // and the whole channel list. The cast to Serializable requires the list given
                    // to the constructor to be Serializable at runtime.
                    context.startActivity(new Intent(context, FullScreenPlayer.class)
                            .putExtra(context.getString(R.string.project_id), vastUrl)
                            .putExtra(context.getString(R.string.exo_item_list), (Serializable) channels)
                            .putExtra(context.getString(R.string.itemId), adapterPosition)
                    );
                }

                // Increment the channel's view counter
                final Map<String, Object> data = new HashMap<>();
                // The field name is the views string resource in lower case. FieldValue.increment
                // is applied by the server, so clicks from several devices each add one.
                data.put(context.getString(R.string.views).toLowerCase(), FieldValue.increment(1L));
                // The document id is the channel title. The merge option creates the document if
                // it is absent and leaves its other fields untouched.
                firestore.collection(context.getString(R.string.Channels)).document(channels.get(adapterPosition).getTitle()).set(data, SetOptions.merge());
            }
        }

        private void onItemClicked(View view) {
            // A tap anywhere on the card is routed through the watch button, so both go down the
            // same onWatchClicked path.
            watchButton.performClick();
        }

        /**
         * Loads the cover through Glide with the banner as placeholder and the source data cached
         * on disk, then sets the title and reattaches both click listeners for this position.
         */
        void bind(String title, String coverPhoto, int adapterPosition) {

            if (context == null) {
                return;
            }
            // With no cover, or once detached is set, the launcher icon is shown instead.
            if (coverPhoto != null && !detached) {
                GlideRequestHelper.getRequestManager(context)
                        .load(coverPhoto)
                        .placeholder(R.drawable.app_banner)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .listener(new RequestListener<Drawable>() {
                            // Returning false from both callbacks lets Glide do its default
                            // handling: it sets the drawable on success and the placeholder or
                            // error image on failure.
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                             DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        }).into(previewImageView);
            } else {
                previewImageView.setImageResource(R.mipmap.ic_launcher);
            }
            channelNameView.setText(title);
            watchButton.setOnClickListener(view -> onWatchClicked(adapterPosition, view));
            itemView.setOnClickListener(this::onItemClicked);
        }
    }
}
