/*
 * Fills a RecyclerView with channel cards from a shared list of Channel objects. Each bind sets
 * the title, description and cover image, then replaces the holder's Firestore snapshot listeners
 * with new ones. These keep the view count (a field on the channel's document) and the comment
 * count (the size of its comments subcollection) current on screen. A row click reports the
 * channel to the UploadCallback and increments that views field. Rows at positions divisible by
 * three can also show a campaign banner; the banner fields and rotating index are shared by all
 * holders, so banners are handed out in bind order rather than by position.
 */
package com.renbetro.nonton.bola.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.models.CampaignModel;
import com.renbetro.nonton.bola.models.Channel;
import com.renbetro.nonton.bola.utils.GlideRequestHelper;
import com.renbetro.nonton.bola.utils.NumberFormatter;
import com.renbetro.nonton.bola.utils.UploadCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>
{
    private final UploadCallback listener;
    /**
     * Held by reference and never copied; bind writes each row's listener registrations back into
     * its Channel.
     */
    private final List<Channel> channels;
    private final FirebaseFirestore firestore;
    private final Context context;
    private final NumberFormatter numberFormatter;
    /**
     * The banner last parsed by loadBanner; both stay null until the first successful parse and
     * keep their previous values when a later parse fails.
     */
    private String bannerRedirect, bannerUrl;
    private boolean recyclerDetached;
    /**
     * Index of the next banner in the campaign array; it advances once per banner shown and wraps
     * to 0 inside loadBanner.
     */
    private int bannerIndex;

    public ChannelAdapter(UploadCallback listener, List<Channel> channels, Context context)
    {
        this.firestore = FirebaseFirestore.getInstance();
        this.numberFormatter = new NumberFormatter();
        this.listener = listener;
        this.channels = channels;
        this.context = context;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView)
    {
        // Once the adapter has left its list, bind stops hiding bannerImage on non-banner rows.
        recyclerDetached = true;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Looks up the card's views once per inflated layout; count updates arrive through the
     * snapshot callbacks at the end of this class.
     */
    class ChannelViewHolder extends RecyclerView.ViewHolder
    {
        private final AppCompatTextView titleText;
        private final AppCompatTextView viewsText;
        private final AppCompatTextView descriptionText;
        private final AppCompatTextView commentText;
        private final AppCompatImageView previewImage;
        private final AppCompatImageView bannerImage;
        private final LinearLayoutCompat detailLayout;
        // The count listeners this holder registered for the row it last bound.
        private ListenerRegistration viewsRegistration, commentRegistration;

        ChannelViewHolder(View itemView)
        {
            super(itemView);

            titleText = itemView.findViewById(R.id.videoName);
            viewsText = itemView.findViewById(R.id.viewsTxt);
            descriptionText = itemView.findViewById(R.id.descriptionTxt);
            commentText = itemView.findViewById(R.id.commentTxt);
            previewImage = itemView.findViewById(R.id.previewImage);
            bannerImage = itemView.findViewById(R.id.banner_image);
            detailLayout = itemView.findViewById(R.id.linearDetail);
        }

        void setCommentCount(int count)
        {
            commentText.setText(" " + numberFormatter.formatCount(count) + " Komentar");
            animateBounce(commentText);
        }

        void setViewCount(int count)
        {
            // Only counts above 1 get the plural: 0 and 1 show " View", 2 shows " Views".
            String suffix = (count > 1) ? " Views" : " View";
            viewsText.setText(" " + numberFormatter.formatCount(count) + suffix);
            animateBounce(viewsText);
        }

        /**
         * Expects position to be a valid index into channels; the Firestore document ID is the
         * channel title. Each call removes the listeners this holder registered for its previous
         * row, then registers new snapshot listeners and keeps the references on that Channel.
         */
        void bind(String title, String description, String cover, String url, int position)
        {
            // A null cover skips Glide and shows the launcher icon instead of the app_icon set in
            // onBindViewHolder.
            if (cover != null)
            {
                GlideRequestHelper.getRequestManager(context)
                        .load(cover)
                        .placeholder(R.drawable.app_banner)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .listener(new RequestListener<Drawable>()
                        {
                            // Both callbacks return false, so Glide still updates previewImage
                            // itself on success and on failure.
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource)
                            {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                            {
                                return false;
                            }
                        }).into(previewImage);
            }
            else
                previewImage.setImageResource(R.mipmap.ic_launcher);
            titleText.setText(title);
            descriptionText.setText(description);
            // Undoes the INVISIBLE set in onBindViewHolder once the text is in place.
            detailLayout.setVisibility(View.VISIBLE);

            // Title, url and position are captured now, so a click reports the values of this
            // bind.
            itemView.setOnClickListener(view -> recordView(title, url, position, view));

            // Without these removals a recycled holder would keep receiving the old row's counts
            // and overwrite the new row's texts.
            if (viewsRegistration != null) viewsRegistration.remove();
            if (commentRegistration != null) commentRegistration.remove();

            //Fetch count of views
            channels.get(position).viewsListener = firestore
                    .collection(context.getString(R.string.Channels))
                    .document(channels.get(position).getTitle())
                    .addSnapshotListener((snapshot, error) -> onViewsChanged(snapshot, error));

            //Fetch count of comments
            channels.get(position).commentListener = firestore
                    .collection(context.getString(R.string.Channels))
                    .document(channels.get(position).getTitle())
                    .collection(context.getString(R.string.comments))
                    .addSnapshotListener((snapshot, error) -> onCommentsChanged(snapshot, error));
            // The holder keeps its own copies because another holder binding the same position
            // later overwrites the Channel fields, and the next bind here must still remove these
            // exact registrations.
            viewsRegistration = channels.get(position).viewsListener;
            commentRegistration = channels.get(position).commentListener;

            // show a banner on every third item
            if ((position % 3 == 0) && CampaignModel.isTARGET() && CampaignModel.isFetchAds())
            {
                // bannerUrl and bannerRedirect are adapter-wide, so the click handler keeps the
                // redirect loaded for this row.
                loadBanner();
                // Banner rows are positions 0, 3, 6 and so on, and only when both CampaignModel
                // flags are true; a banner appears only once loadBanner has succeeded at least
                // once.
                if ((bannerUrl != null) && (bannerRedirect != null))
                {
                    bannerImage.setVisibility(View.VISIBLE);
                    GlideRequestHelper.getRequestManager(context)
                            .load(bannerUrl)
                            .placeholder(R.drawable.top_logo)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(bannerImage);

                    String redirect = bannerRedirect;
                    bannerImage.setOnClickListener(v -> openRedirect(redirect));
                    // With three banners, rows bound in the order 0, 3, 6, 9 get banners 0, 1, 2
                    // and then 0 again; rebinding while scrolling keeps advancing, so a row can
                    // show a different banner each time.
                    bannerIndex++;
                }
            }
            else if (!recyclerDetached)
                bannerImage.setVisibility(View.GONE);
        }

        /**
         * Passes the current on-screen count texts, with their leading space and suffix, to the
         * callback. It then merges an increment of 1 into the lowercased views field of the
         * document named by the title, creating the document or field if absent; the write's
         * outcome is not checked.
         */
        private void recordView(String title, String url, int position, View view)
        {
            listener.onChannelSelected(title, url, viewsText.getText().toString(), commentText.getText().toString(), position, false);

            Map<String, Object> map = new HashMap<>();
            map.put(context.getString(R.string.views).toLowerCase(), FieldValue.increment(1L));
            firestore
                    .collection(context.getString(R.string.Channels))
                    .document(title)
                    .set(map, SetOptions.merge());
        }

        /**
         * Any exception from startActivity, such as no app handling the URI, becomes a short toast
         * instead of a crash.
         */
        private void openRedirect(String redirect)
        {
            try
            {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
            }
            catch (Exception e)
            {
                Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        private void onCommentsChanged(QuerySnapshot snapshot, FirebaseFirestoreException error)
        {
            // On error the last shown count stays; otherwise the count is the number of documents
            // in the comments subcollection.
            if (error != null) return;
            if (snapshot != null)
                setCommentCount(snapshot.size());
        }

        private void onViewsChanged(DocumentSnapshot snapshot, FirebaseFirestoreException error)
        {
            // On error the last shown count stays; intValue narrows the stored number, so a Double
            // 12.7 shows as 12.
            if (error != null) return;

            // A missing document, or a missing or non-numeric views field, is shown as 0 views.
            if ((snapshot != null) && snapshot.exists() && snapshot.get(context.getString(R.string.views).toLowerCase()) instanceof Number)
                setViewCount(((Number) snapshot.get(context
                        .getString(R.string.views)
                        .toLowerCase())).intValue());
            else
                setViewCount(0);
        }
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new ChannelViewHolder(LayoutInflater
                .from(context)
                .inflate(R.layout.channel_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position)
    {
        // Uses the holder's current adapter position rather than the parameter; NO_POSITION means
        // the holder has no valid item, so it is left untouched.
        position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        // Resets the recycled card before bind; bind makes detailLayout visible again and replaces
        // the image.
        holder.detailLayout.setVisibility(View.INVISIBLE);
        holder.previewImage.setImageResource(R.drawable.app_icon);
        holder.bind(channels.get(position).getTitle(),
                channels.get(position).getDescription(),
                channels.get(position).getCoverPhoto(),
                channels.get(position).getUrl(),
                position
        );
    }

    @Override
    public int getItemCount()
    {
        return channels.size();
    }

    /**
     * Plays on every snapshot delivery, including the first after each bind, so counts bounce
     * whenever a row is bound.
     */
    private void animateBounce(View view)
    {
        YoYo.with(Techniques.Bounce)
                .duration(700)
                .playOn(view);
    }

    private void loadBanner()
    {
        try
        {
            // The banner JSON is parsed again on each call, so changes to CampaignModel.getBANNERS
            // take effect on the next banner row.
            JSONArray banners = new JSONArray(CampaignModel.getBANNERS());
            // Wraps only when the index equals the length; with an empty array the index is 0,
            // getJSONObject(0) throws, and the previous banner fields are kept.
            if (bannerIndex == banners.length())
                bannerIndex = 0;
            JSONObject banner = banners.getJSONObject(bannerIndex);
            bannerUrl = banner.getString("url");
            bannerRedirect = banner.getString("redirect");
        }
        catch (JSONException e)
        {
            // A malformed entry or a missing url or redirect key is only logged, leaving the
            // earlier banner values in place.
            e.printStackTrace();
        }
    }
}
