/*
 * Builds a home screen from four sources and keeps their state in shared lists that the adapters
 * show. Channels and news come from Volley JSON array requests to URLs held by CampaignModel. Five
 * matching channels fill an auto-advancing header pager, and the matching channels after them fill
 * a horizontal list. Posts for the campaign UID come from Firestore in pages of five, newest
 * first, loaded as the list is scrolled to its end, while a snapshot listener applies later adds,
 * edits and removals. Banners from CampaignModel rotate every 20 seconds. onCreateView resets all
 * state and starts every load, onDestroyView stops both timers, and onDetach removes the listener.
 */
package com.renbetro.nonton.bola.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.tasks.Task;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.adapters.BannerPagerAdapter;
import com.renbetro.nonton.bola.adapters.ChannelAdapter2;
import com.renbetro.nonton.bola.adapters.NewsFeedAdapter;
import com.renbetro.nonton.bola.adapters.PostAdapter2;
import com.renbetro.nonton.bola.models.CampaignModel;
import com.renbetro.nonton.bola.models.Channel;
import com.renbetro.nonton.bola.models.NewsFeed;
import com.renbetro.nonton.bola.models.Post;
import com.renbetro.nonton.bola.models.TabMovePosition;
import com.renbetro.nonton.bola.utils.HtmlHelper;

import org.threeten.bp.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private ProgressBar postProgress, feedProgress, channelProgress;
    private AppCompatTextView noAnnouncementText, noChannelText, noNewsText;
    private RecyclerView postRecycler, channelRecycler;
    private LinearLayoutManager channelLayoutManager, postLayoutManager;
    private ChannelAdapter2 channelAdapter;
    private NewsFeedAdapter feedAdapter;
    private PostAdapter2 postAdapter;
    /**
     * Backing list of postAdapter. Page callbacks and the snapshot listener both mutate it, and
     * each change is followed by the matching adapter notification.
     */
    private final List<Post> posts = new ArrayList<>();
    private final List<Channel> channels = new ArrayList<>();
    private final List<NewsFeed> newsFeeds = new ArrayList<>();
    private ListenerRegistration postListener;
    private Query postQuery;
    /**
     * While true, onPostsLoaded clears the list and takes its page cursor from the result, and the
     * listener ignores ADDED events.
     */
    private boolean initialLoad = true;
    /**
     * True until the live listener's first snapshot has been handled. That snapshot reports every
     * stored post as ADDED, and those posts come through the paged queries instead.
     */
    private boolean initialSnapshot;
    /**
     * True while a next page query is running, so scroll callbacks meanwhile start no second one
     * after the same cursor.
     */
    private boolean loadingMorePosts;
    /**
     * Cursor for the next page: the last document of the newest page loaded. While it is null,
     * loadMorePosts does nothing, so paging starts only after a first page that succeeds and is
     * not empty.
     */
    private DocumentSnapshot lastPostSnapshot;
    /**
     * Index of the next banner to show. It wraps to 0 at the array length and advances only after
     * a banner has been put on screen.
     */
    private int bannerIndex;
    private AppCompatImageView bannerImage;
    private int headerPosition;
    private ViewPager headerPager;
    private LinearLayoutCompat dotsLayout;
    private final List<Channel> headerChannels = new ArrayList<>();
    /**
     * Set once the header pager has its adapter, so the pager is set up only once per view.
     */
    private boolean headerReady;
    private BannerPagerAdapter headerAdapter;
    /**
     * The header and banner timers of the current view, cancelled when the view is destroyed.
     */
    private Timer headerTimer, bannerTimer;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Runs for swipes and for advanceHeader alike. Storing the position lets the automatic
            // advance continue from a page the user chose.
            updateDots(position);
            headerPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Each element needs title.rendered, content.rendered, a featured media URL, a link and a
     * date. A missing field throws JSONException for that element only, which is logged and
     * skipped while the others are still added.
     */
    private void parseNews(JSONArray feedArray) {
        for (int x = 0; x < feedArray.length(); x++) {
            try {
                JSONObject feedObj = feedArray.getJSONObject(x);
                JSONObject titleObj = feedObj.getJSONObject("title");
                JSONObject contentObj = feedObj.getJSONObject("content");
                String imageUrl = feedObj.getString("jetpack_featured_media_url");
                String url = feedObj.getString("link");
                String title = titleObj.getString("rendered");
                String content = contentObj.getString("rendered");
                // The date is read as a local date-time without zone in ISO form and written back
                // as abbreviated month, day and year.
                String date = org.threeten.bp.LocalDateTime.parse(feedObj.getString("date"), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")).format(DateTimeFormatter.ofPattern("MMM dd, yyyy"));
                newsFeeds.add(new NewsFeed(title, date, content, imageUrl, url));
                // Done for each added entry, so the list appears as soon as the first entry is
                // parsed.
                feedProgress.setVisibility(View.GONE);
                feedAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private void onNewsRetry(View view) {
        loadNews();
    }

    private void onNewsError(VolleyError error) {
        // A response can arrive after the fragment has lost its context. Returning here keeps it
        // from touching resources then.
        if (isRemoving() || isDetached() || getContext() == null) return;
        feedProgress.setVisibility(View.GONE);
        noNewsText.setVisibility(View.VISIBLE);
        noNewsText.setText(getResources().getString(R.string.error));
        // Tapping the error text retries. loadNews shows the progress bar and hides this text
        // again.
        noNewsText.setOnClickListener(this::onNewsRetry);
    }

    private void onPostsSnapshot(QuerySnapshot snapshot, FirebaseFirestoreException error) {
        if (error != null) {
            Log.w("Social", "ERROR : ", error);
        }
        if (snapshot != null) {
            // Read before the flag is cleared, so every change in the first snapshot gets the same
            // decision.
            boolean firstSnapshot = initialSnapshot;
            initialSnapshot = false;
            for (com.google.firebase.firestore.DocumentChange dc : snapshot.getDocumentChanges()) {
                switch (dc.getType()) {

                    case ADDED:
                        // Events delivered before the first page has loaded are skipped, because
                        // onPostsLoaded fills the list then, and so are those of the listener's
                        // first snapshot, which reports the stored posts that the pages bring. New
                        // posts go to the front to match the descending time order of the pages.
                        if (!initialLoad && !firstSnapshot && !snapshot.getMetadata().hasPendingWrites()) {
                            Post post = dc.getDocument().toObject(Post.class).withId(dc.getDocument().getId());
                            posts.add(0, post);
                            // Positions given to the adapter here and below are the list index
                            // itself, and the range updates start one past it.
                            postAdapter.notifyItemInserted(0);
                            postAdapter.notifyItemRangeChanged(1, posts.size() + 1);
                            if (postProgress.getVisibility() == View.VISIBLE) {
                                postProgress.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case MODIFIED:
                        // Found by linear search on DocumentID. A changed post that has not been
                        // paged into the list yet is ignored.
                        for (int x = 0; x < posts.size(); x++) {
                            if (dc.getDocument().getId().equals(posts.get(x).DocumentID)) {
                                Post post = dc.getDocument().toObject(Post.class).withId(dc.getDocument().getId());
                                posts.set(x, post);
                                postAdapter.notifyItemChanged(x);
                                Log.i("Social", "Updated Post: " + posts.get(x).getDescription());
                                break;
                            }
                        }
                        break;
                    case REMOVED:
                        // Same search as MODIFIED. After the removal, later items shift down one
                        // place.
                        for (int x = 0; x < posts.size(); x++) {
                            if (dc.getDocument().getId().equals(posts.get(x).DocumentID)) {
                                Log.i("Social", "Removed Post: " + posts.get(x).getDescription());
                                posts.remove(x);
                                postAdapter.notifyItemRemoved(x);
                                postAdapter.notifyItemRangeChanged(x + 1, posts.size());
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the first page. An empty, missing or failed result shows the "no announcement" text
     * and clears initialLoad, so posts added later through the listener are shown.
     */
    private void onPostsLoaded(Task<QuerySnapshot> task) {
        if (task.isSuccessful()) {
            if (task.getResult() == null || task.getResult().isEmpty()) {
                initialLoad = false;
                postProgress.setVisibility(View.GONE);
                noAnnouncementText.setVisibility(View.VISIBLE);
                return;
            }
            int index = 0;
            if (initialLoad) {
                posts.clear();
                // The cursor is the last document of the page; with 5 documents it is the one at
                // index 4.
                lastPostSnapshot = task.getResult().getDocuments().get(task.getResult().size() - 1);
            }
            for (DocumentSnapshot postSnapshot : task.getResult()) {
                Post post = postSnapshot.toObject(Post.class);
                // A document that fails to map ends the handler at once. The posts before it stay,
                // and the progress bar and initialLoad are left as they were.
                if (post == null) {
                    return;
                }
                post.withId(postSnapshot.getId());
                posts.add(post);
                postAdapter.notifyItemInserted(posts.size() - 1);
                Log.i("Social", "Data fetched from "
                        + (postSnapshot.getMetadata().hasPendingWrites() ? "Local" : "Server")
                        + "\n"
                        + postSnapshot.getData());
                // initialLoad is cleared when the last document of the page has been added; with 5
                // documents that happens at index 4.
                if (index == task.getResult().size() - 1) {
                    initialLoad = false;
                }
                index++;
            }
            postProgress.setVisibility(View.GONE);
            noAnnouncementText.setVisibility(View.GONE);
        } else {
            initialLoad = false;
            postProgress.setVisibility(View.GONE);
            noAnnouncementText.setVisibility(View.VISIBLE);
        }
    }

    private void onMorePostsLoaded(Task<QuerySnapshot> task) {
        // Cleared before anything else, so a failed or empty page still lets a later scroll try
        // again.
        loadingMorePosts = false;
        if (task.isSuccessful()) {
            // An empty result keeps the old cursor, so reaching the end again repeats the same
            // query.
            if (task.getResult() == null || task.getResult().isEmpty()) {
                return;
            }
            lastPostSnapshot = task.getResult().getDocuments().get(task.getResult().size() - 1);
            for (DocumentSnapshot postSnapshot : task.getResult()) {
                Post post = postSnapshot.toObject(Post.class);
                if (post != null) {
                    post.withId(postSnapshot.getId());
                    posts.add(post);
                    postAdapter.notifyItemInserted(posts.size() - 1);
                    Log.i("Social", "Data fetched from "
                            + (postSnapshot.getMetadata().hasPendingWrites() ? "Local" : "Server")
                            + "\n"
                            + postSnapshot.getData());
                }
            }
        } else {
            // The toast is shown only while a context is available.
            if (!isDetached() && getContext() != null) {
                Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean handleBackKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Uses the same filter and descending time order as the first page, continues after the cursor
     * and takes 5 documents. The flag stops overlapping requests while one is in flight.
     */
    private void loadMorePosts() {
        if (lastPostSnapshot != null && !loadingMorePosts) {
            loadingMorePosts = true;
            postQuery = firestore.collection(getResources().getString(R.string.posts)).whereEqualTo(getString(R.string.uid), CampaignModel.getUID()).orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING).startAfter(lastPostSnapshot).limit(5);
            postQuery.get().addOnCompleteListener(this::onMorePostsLoaded);
        }
    }

    /**
     * Runs only when both CampaignModel flags are set. Banners are JSON objects with "url" and
     * "redirect". The timer's first tick runs at once and later ticks follow every 20000 ms. The
     * outer catch records a generic exception for any other failure in this setup.
     */
    private void startBannerRotation() {
        try {
            if (CampaignModel.isFetchAds() && CampaignModel.isTARGET()) {
                try {
                    JSONArray banners = new JSONArray(CampaignModel.getBANNERS());
                    if (banners.length() > 0) {
                        Timer timer = new Timer();
                        bannerTimer = timer;
                        TimerTask bannerTask = new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    // With 3 banners, indices 0, 1 and 2 are shown; the next tick
                                    // sees 3 and starts again at 0.
                                    if (bannerIndex == banners.length()) {
                                        bannerIndex = 0;
                                    }
                                    JSONObject banner = banners.getJSONObject(bannerIndex);
                                    String bannerUrl = banner.getString("url");
                                    final String bannerLink = banner.getString("redirect");
                                    // A tick can still run once the fragment has left its activity,
                                    // and then there is nothing to post the update to.
                                    if (getActivity() == null) return;
                                    // Timer tasks run on the timer's own thread, and view and
                                    // Glide calls have to run on the main thread.
                                    getActivity().runOnUiThread(() -> {
                                        if (bannerImage != null) {
                                            try {
                                                bannerImage.setVisibility(View.VISIBLE);
                                                com.bumptech.glide.Glide.with(getActivity())
                                                        .load(bannerUrl)
                                                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                                                        .into(bannerImage);
                                                bannerImage.setOnClickListener(v -> {
                                                    try {
                                                        // Opens the redirect link in whatever app handles
                                                        // ACTION_VIEW. If starting it fails, for example
                                                        // because no app can handle it, a toast is shown
                                                        // instead.
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bannerLink)));
                                                    } catch (Exception e) {
                                                        Toast.makeText(getActivity(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                                // Reached only when bannerImage exists and the load
                                                // call did not throw; otherwise the same banner is
                                                // tried again on the next tick.
                                                bannerIndex = bannerIndex + 1;
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        };
                        timer.scheduleAtFixedRate(bannerTask, 0, 20000);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Invalid boolean."));
        }
    }

    /**
     * Rebuilds one grey dot per header channel on every call and then turns the selected one
     * white. position must be below headerChannels.size().
     */
    private void updateDots(int position) {
        final AppCompatTextView[] dots = new AppCompatTextView[headerChannels.size()];
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new AppCompatTextView(headerPager.getContext());
            dots[i].setText(HtmlHelper.fromHtml("&#8226"));
            dots[i].setTextSize(30);
            dots[i].setTextColor(headerPager.getContext().getResources().getColor(R.color.grey));
            dotsLayout.addView(dots[i]);
        }
        if (dots.length > 0) {
            dots[position].setTextSize(30);
            dots[position].setTextColor(headerPager.getContext().getResources().getColor(android.R.color.white));
        }
    }

    private void loadChannels() {
        // Also reached from the retry tap, which can come after the fragment is gone.
        if (isRemoving() || isDetached() || getContext() == null) return;

        channelProgress.setVisibility(View.VISIBLE);
        noChannelText.setVisibility(View.GONE);

        // Rebinding the recycler on every call is harmless, so a retry goes through the same path
        // as the first load.
        channelRecycler.setLayoutManager(channelLayoutManager);
        channelRecycler.setAdapter(channelAdapter);
        channelRecycler.setHasFixedSize(true);
        channelRecycler.setItemViewCacheSize(5);
        channelRecycler.getRecycledViewPool().setMaxRecycledViews(1, 5);

        // A new queue is made for each call. Caching is turned off and the cache cleared, so every
        // load asks the server again.
        RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());
        Request<JSONArray> request = new JsonArrayRequest(
                Request.Method.GET,
                CampaignModel.getCHANNELS(),
                null,
                this::parseChannels,
                this::onChannelError
        );
        request.setShouldCache(false);

        queue.getCache().clear();
        queue.add(request);
    }

    private void loadNews() {
        if (isRemoving() || isDetached() || getContext() == null) return;

        feedProgress.setVisibility(View.VISIBLE);
        noNewsText.setVisibility(View.GONE);

        RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());
        Request<JSONArray> request = new JsonArrayRequest(
                Request.Method.GET,
                CampaignModel.getNEWS(),
                null,
                this::parseNews,
                this::onNewsError
        );
        request.setShouldCache(false);

        queue.getCache().clear();
        queue.add(request);
    }

    private void setupPosts() {
        if (isRemoving() || isDetached() || getContext() == null) return;

        // The post list is horizontal, so reaching its end means it can no longer scroll to the
        // right. Each scroll callback at the end calls loadMorePosts, which drops repeat calls
        // while a page is loading.
        postRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!recyclerView.canScrollHorizontally(1)) {
                    if (!isDetached() && getContext() != null) {
                        loadMorePosts();
                    }
                }
            }
        });

        postRecycler.setLayoutManager(postLayoutManager);
        postRecycler.setAdapter(postAdapter);
        postRecycler.setHasFixedSize(true);
        postRecycler.setItemViewCacheSize(5);
        postRecycler.getRecycledViewPool().setMaxRecycledViews(1, 5);

        postQuery = firestore.collection(getResources().getString(R.string.posts)).whereEqualTo(getString(R.string.uid), CampaignModel.getUID()).orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING).limit(5);
        postQuery.get().addOnCompleteListener(this::onPostsLoaded);

        // Any older listener is removed so that only one applies changes to the list.
        if (postListener != null) {
            postListener.remove();
        }
        // Set just before registering, so the first snapshot of this listener is the one skipped.
        initialSnapshot = true;
        // Filtered by the same UID but not ordered or limited, so it reports changes to all of the
        // campaign's posts.
        postListener = firestore.collection(getResources().getString(R.string.posts)).whereEqualTo(getString(R.string.uid), CampaignModel.getUID()).addSnapshotListener(this::onPostsSnapshot);
    }

    /**
     * Only entries with stream_key "othersource", a nonzero is_fullscreen and a title not
     * containing "7Bet" are used. The first five fill headerChannels. The sixth starts the header
     * pager setup and, like every entry after it, goes to the channel list.
     */
    private void parseChannels(JSONArray channelArray) {
        for (int i = 0; i < channelArray.length(); i++) {
            try {
                // Checked for each entry, so parsing stops partway if the fragment leaves while it
                // runs.
                if (isRemoving() || isDetached() || getContext() == null) return;
                JSONObject channelObj = channelArray.getJSONObject(i);
                if (channelObj.getString("stream_key").equals("othersource")
                        && channelObj.getInt("is_fullscreen") != 0
                        && !channelObj.getString("title").contains("7Bet")) {
                    Channel channel = new Channel(
                            channelObj.getString("stream_url"),
                            channelObj.getString("title"),
                            getString(R.string.desc_stream),
                            channelObj.getString("cover"),
                            channelObj.getInt("is_fullscreen")
                    );
                    // The first five channels feed the header pager, the rest the channel list
                    if (headerChannels.size() < 5) {
                        headerChannels.add(channel);
                    } else if (headerChannels.size() == 5 && !headerReady) {
                        headerAdapter = new BannerPagerAdapter(getContext(), headerChannels);
                        headerPager.setAdapter(headerAdapter);
                        headerPager.addOnPageChangeListener(pageChangeListener);
                        headerReady = true;
                        updateDots(0);
                        headerPager.setVisibility(View.VISIBLE);
                        // The handler belongs to the thread that creates it, here the one Volley
                        // delivers responses on, so advanceHeader runs there. The timer fires at
                        // once and then every 5000 ms.
                        final Handler handler = new Handler();
                        final Runnable update = this::advanceHeader;
                        headerTimer = new Timer();
                        headerTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                handler.post(update);
                            }
                        }, 0, 5000);
                    } if (headerReady) {
                        channels.add(channel);
                        channelAdapter.notifyItemInserted(channels.size() - 1);
                    }
                    // With five or fewer matching entries, the pager is never set up and the list
                    // stays empty.
                    if (!channels.isEmpty()) {
                        channelProgress.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                // A malformed entry is skipped, and unlike news failures it is not reported to
                // Crashlytics.
                e.printStackTrace();
            }
        }
    }

    private void onChannelRetry(View view) {
        loadChannels();
    }

    private void onChannelError(VolleyError error) {
        if (isRemoving() || isDetached() || getContext() == null) return;
        channelProgress.setVisibility(View.GONE);
        noChannelText.setVisibility(View.VISIBLE);
        noChannelText.setText(getResources().getString(R.string.error));
        noChannelText.setOnClickListener(this::onChannelRetry);
    }

    /**
     * Steps one page forward and wraps to page 0 when the next position equals headerAdapter.getCount().
     */
    private void advanceHeader() {
        headerPosition++;
        // With a count of 5, positions 0 to 4 are shown and the step after 4 returns to 0.
        if (headerPosition == headerAdapter.getCount()) {
            headerPosition = 0;
        }
        headerPager.setCurrentItem(headerPosition, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        postProgress = root.findViewById(R.id.postProgress);
        feedProgress = root.findViewById(R.id.feedProgress);
        channelProgress = root.findViewById(R.id.channelProgress);
        noAnnouncementText = root.findViewById(R.id.noAnnouncement);
        noChannelText = root.findViewById(R.id.noChannel);
        noNewsText = root.findViewById(R.id.noNews);
        headerPager = root.findViewById(R.id.headerPager);
        dotsLayout = root.findViewById(R.id.linear_dot);
        postRecycler = root.findViewById(R.id.postRecycler);
        channelRecycler = root.findViewById(R.id.channelRecycler);
        RecyclerView feedRecycler = root.findViewById(R.id.feedRecycler);

        // A recreated view loads everything again, so it starts from empty lists as the first did.
        newsFeeds.clear();
        channels.clear();
        headerChannels.clear();
        headerReady = false;
        headerPosition = 0;
        posts.clear();
        initialLoad = true;
        lastPostSnapshot = null;
        // The adapters wrap the same list objects that the load callbacks fill, so each notify
        // call refers to them.
        feedAdapter = new NewsFeedAdapter(getContext(), newsFeeds, -1);
        channelAdapter = new ChannelAdapter2(channels, getContext(), -1, false);
        postAdapter = new PostAdapter2(getContext(), posts);
        channelLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        postLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        feedRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        feedRecycler.setAdapter(feedAdapter);

        // The header taps post TabMovePosition events for indices 1 and 3 on the default EventBus,
        // for whichever subscriber handles them.
        root.findViewById(R.id.channelHeader).setOnClickListener(v -> org.greenrobot.eventbus.EventBus.getDefault().post(new TabMovePosition(1)));
        root.findViewById(R.id.announcementHeader).setOnClickListener(v -> org.greenrobot.eventbus.EventBus.getDefault().post(new TabMovePosition(3)));

        bannerImage = root.findViewById(R.id.bannerMain);
        // Channels are requested only when the target flag is set; otherwise the no-channel
        // message is shown in place of the list.
        if (CampaignModel.isTARGET()) {
            loadChannels();
        } else {
            channelProgress.setVisibility(View.GONE);
            noChannelText.setVisibility(View.VISIBLE);
            noChannelText.setText(getResources().getString(R.string.no_channel));
        }
        // The view fields and adapters above have to be set before these loads start, because
        // their callbacks use them.
        setupPosts();
        loadNews();
        startBannerRotation();
        return root;
    }

    /**
     * Stops the header and banner timers of the view that goes, so they do not run on without it.
     * A recreated view starts its own.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (headerTimer != null) {
            headerTimer.cancel();
        }
        if (bannerTimer != null) {
            bannerTimer.cancel();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is removed here rather than in onDestroyView. setupPosts also removes any
        // earlier one when a new view registers its own.
        if (postListener != null) {
            postListener.remove();
        }
        if (postRecycler != null) {
            postRecycler.setAdapter(null);
        }
        if (channelLayoutManager != null) {
            channelLayoutManager.setRecycleChildrenOnDetach(true);
        }
        if (postLayoutManager != null) {
            postLayoutManager.setRecycleChildrenOnDetach(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }
        // Without focus the view would not receive key events, and handleBackKey would never run.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(this::handleBackKey);
    }
}
