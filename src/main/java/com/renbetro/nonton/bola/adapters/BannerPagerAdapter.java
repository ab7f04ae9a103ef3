/*
 * Feeds a ViewPager with one banner page per Channel, showing the channel's title, its cover photo
 * and a watch button. The constructor picks one ad link at random from the campaign's JSON list,
 * once for the whole adapter, and every watch button passes that same link to FullScreenPlayer.
 * Along with it go the whole channel list and the tapped position. instantiateItem inflates a page
 * and adds it to the container, and destroyItem removes it again. The inflated view is itself the
 * page key, which isViewFromObject compares by identity.
 */
package com.renbetro.nonton.bola.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.activities.FullScreenPlayer;
import com.renbetro.nonton.bola.models.CampaignModel;
import com.renbetro.nonton.bola.models.Channel;
import com.renbetro.nonton.bola.utils.GlideRequestHelper;

import java.io.Serializable;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerPagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<Channel> channels;
    /**
     * Stays empty when ads are off or when the link list is empty or cannot be parsed.
     */
    private String adUrl = "";

    public BannerPagerAdapter(Context context, List<Channel> channels) {
        this.context = context;
        this.channels = channels;
        if (CampaignModel.isFetchAds()) {
            try {
                JSONArray adLinks = new JSONArray(CampaignModel.getVastLinks());
                // An empty list returns early, which also keeps nextInt from receiving 0, a value
                // it rejects with an exception.
                if (adLinks.length() == 0) return;
                // nextInt(length) gives an index from 0 to length minus 1, so with three links it
                // picks 0, 1 or 2.
                JSONObject adLink = adLinks.getJSONObject(new Random().nextInt(adLinks.length()));
                // A link object without a url key throws JSONException, which is caught below and
                // leaves adUrl empty.
                adUrl = adLink.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private void openPlayer(int position, View view) {
        // The channel list is cast to Serializable for the extra, so the list passed to the
        // constructor has to be a serializable implementation.
        context.startActivity(
                new Intent(context, FullScreenPlayer.class)
                        .putExtra(context.getString(R.string.project_id), adUrl)
                        .putExtra(context.getString(R.string.exo_item_list), ((Serializable) channels))
                        .putExtra(context.getString(R.string.itemId), position)
        );
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.header_item, container, false);
        AppCompatTextView title = view.findViewById(R.id.titleHead);
        AppCompatImageView banner = view.findViewById(R.id.imageHead);
        LinearLayoutCompat button = view.findViewById(R.id.watchBtn);
        title.setText(channels.get(position).getTitle());
        // position is captured when the page is built, so the button opens the player at the
        // channel this page shows.
        button.setOnClickListener(v -> openPlayer(position, v));
        GlideRequestHelper.getRequestManager(context)
                .load(channels.get(position).getCoverPhoto())
                .placeholder(R.drawable.app_banner)
                .into(banner);
        // The view is added here and returned as the page key, because destroyItem casts that same
        // object back to a View to remove it.
        container.addView(view);
        return view;
    }

}
