/*
 * Shows news items as cards in a RecyclerView and opens the article screen when one is tapped. One
 * position, hiddenIndex, is collapsed to an invisible zero-size card. When hiddenIndex is not -1,
 * the tap handler also finishes the host activity after starting the new screen. Each holder
 * stores its item's fields in bind, and onClick sends them, the tapped position and the whole list
 * to BlogView. After the adapter is detached, bind still stores the fields but no longer loads
 * images or text.
 */
package com.renbetro.nonton.bola.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.activities.BlogView;
import com.renbetro.nonton.bola.models.NewsFeed;
import com.renbetro.nonton.bola.utils.GlideRequestHelper;
import com.renbetro.nonton.bola.utils.HtmlHelper;

import java.io.Serializable;
import java.util.List;

import org.jsoup.Jsoup;

public class NewsFeedAdapter extends RecyclerView.Adapter<NewsFeedAdapter.NewsViewHolder> {
    /**
     * Position to hide. With -1 no card is hidden, and onClick does not finish the host activity.
     */
    private final int hiddenIndex;
    private final Context context;
    private final List<NewsFeed> newsFeeds;
    /**
     * Set when the adapter leaves its RecyclerView. From then on bind stores the fields but leaves
     * the views as they were.
     */
    private boolean detached;

    public NewsFeedAdapter(Context context, List<NewsFeed> newsFeeds, int hiddenIndex) {
        this.context = context;
        this.hiddenIndex = hiddenIndex;
        this.newsFeeds = newsFeeds;
    }


    @Override
    public void onBindViewHolder(@NonNull NewsViewHolder holder, final int position) {

        // The holder's current position, not the argument, decides both the card's visibility and
        // which item is bound.
        int adapterPosition = holder.getAdapterPosition();

        // The hidden card gets zero-size params as well as GONE. The else branch restores
        // visibility and width because holders move between the hidden position and normal ones.
        if (adapterPosition == hiddenIndex) {
            holder.cardView.setVisibility(View.GONE);
            holder.cardView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        } else {
            holder.cardView.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.cardWidth), FrameLayout.LayoutParams.WRAP_CONTENT);
            // Raw pixel margins, not density-scaled.
            params.setMargins(10, 10, 10, 10);
            holder.cardView.setLayoutParams(params);
        }

        // All five fields are passed even for the hidden card, so a holder always carries the data
        // its onClick needs.
        holder.bind(newsFeeds.get(adapterPosition).getTitle(), newsFeeds.get(adapterPosition).getDate(), newsFeeds.get(adapterPosition).getDescription(),
                newsFeeds.get(adapterPosition).getImage(), newsFeeds.get(adapterPosition).getLink());

    }

    @NonNull
    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NewsViewHolder(LayoutInflater.from(context).inflate(R.layout.trending_card, parent, false));
    }

    @Override
    public int getItemCount() {
        return newsFeeds.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        detached = true;
    }

    /**
     * Each holder registers itself once as the click listener in its constructor, and onClick
     * sends whatever bind stored last.
     */
    class NewsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final CardView cardView;
        private final AppCompatTextView timeView;
        private final AppCompatTextView titleView;
        private final AppCompatTextView descriptionView;
        private final AppCompatImageView imageView;
        private String readMoreUrl;
        private String description;
        private String date;
        private String title;
        private String imageUrl;

        NewsViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardParent);
            timeView = itemView.findViewById(R.id.postTime);
            titleView = itemView.findViewById(R.id.postTitle);
            descriptionView = itemView.findViewById(R.id.postDescription);
            imageView = itemView.findViewById(R.id.postImage);

            itemView.setOnClickListener(this);
        }


        /**
         * Fields are stored before the detached check, so onClick still has data when drawing is
         * skipped.
         */
        void bind(String title, String date, String description, String imageUrl, String readMoreUrl) {
            this.title = title;
            this.date = date;
            this.description = description;
            this.imageUrl = imageUrl;
            this.readMoreUrl = readMoreUrl;
            if (!detached && context != null) {
                try {
                    GlideRequestHelper.getRequestManager(context)
                            .load(imageUrl)
                            .placeholder(R.drawable.app_banner)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                                 boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                 DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(imageView);

                    // The calendar label and the date are joined with two spaces.
                    final String datePosted = context.getResources().getString(R.string.calendar) + "  " + date;
                    // Jsoup reduces the HTML description to its text, so tags are gone before
                    // Linkify turns web addresses, emails and phone numbers into links.
                    final String plainDescription = Jsoup.parse(description).text();
                    // The title keeps its HTML formatting through HtmlHelper, while the
                    // description is shown as plain text.
                    titleView.setText(HtmlHelper.fromHtml(title));
                    timeView.setText(datePosted);
                    descriptionView.setText(plainDescription);
                    Linkify.addLinks(descriptionView, Linkify.ALL);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The raw HTML description, not the stripped text, is passed on, along with the
            // position under the literal key "i" and the whole list cast to Serializable.
            context.startActivity(new Intent(context, BlogView.class)
                    .putExtra(context.getString(R.string.date), date)
                    .putExtra(context.getString(R.string.title), title)
                    .putExtra(context.getString(R.string.image), imageUrl)
                    .putExtra(context.getResources().getString(R.string.read_more), readMoreUrl)
                    .putExtra("i", getAdapterPosition())
                    .putExtra(context.getString(R.string.trending), (Serializable) newsFeeds)
                    .putExtra(context.getString(R.string.description), description)
            );
            // When a card is hidden, the host activity is finished after the new screen starts.
            // The cast requires the context to be an AppCompatActivity.
            if (hiddenIndex != -1) {
                ((AppCompatActivity) context).finish();
            }
        }
    }

}
