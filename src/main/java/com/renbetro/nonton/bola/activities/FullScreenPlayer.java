/*
 * Plays a list of channels full screen, each either as a stream through a StreamPlayer when its
 * URL ends in ".m3u8" or as a web page in a JavaScript-enabled WebView, beside a live comment
 * panel for the current channel backed by Firestore. onCreate reads the channel list and start
 * index from the intent, wires the views and the WebView, then calls loadChannel, which releases
 * the previous channel's player, chat listener and adapter before setting up the new channel.
 * Comments reach the shared chatMessages list by three paths: a first page of the ten newest,
 * older pages of five fetched from the lastSnapshot cursor when the list is scrolled to its top,
 * and a snapshot listener that prepends, updates and removes entries. Channel picks arrive as
 * LastSelectedChannel events on the main thread; the activity registers for them in onStart and
 * unregisters in onDestroy.
 */
package com.renbetro.nonton.bola.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.adapters.ChatAdapter;
import com.renbetro.nonton.bola.adapters.ChannelAdapter2;
import com.renbetro.nonton.bola.models.CampaignModel;
import com.renbetro.nonton.bola.models.Channel;
import com.renbetro.nonton.bola.models.Chat;
import com.renbetro.nonton.bola.models.LastSelectedChannel;
import com.renbetro.nonton.bola.models.UID;
import com.renbetro.nonton.bola.utils.VideoEnabledWebView;
import com.renbetro.nonton.bola.utils.FullscreenChromeClient;
import com.renbetro.nonton.bola.utils.CookieHelper;
import com.renbetro.nonton.bola.player.StreamPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenPlayer extends AppCompatActivity {

    private AppCompatImageButton closeButton;

    /**
     * Null until a ".m3u8" channel is loaded; loadChannel releases it and sets it back to null on
     * every switch, so at most one player exists.
     */
    private StreamPlayer videoPlayer;
    private LinearLayoutCompat sideBar;
    private VideoEnabledWebView webView;
    private RelativeLayout webViewContainer;
    private AppCompatImageView refreshButton;
    private RecyclerView channelRecyclerView, liveChatRecyclerView;
    private AppCompatImageView showChannelButton, showCommentsButton;
    private RelativeLayout controlsLayout, commentLayout;
    private PlayerView playerView;
    /**
     * Taken from the intent in onCreate; the start index from the intent and each
     * LastSelectedChannel index point into it.
     */
    private List<Channel> channels;

    private AppCompatTextView noCommentText;
    private AppCompatEditText commentInput;
    private AppCompatImageButton sendButton;

    private Query chatQuery;
    /**
     * Paging cursor: the oldest document of the last page loaded. It is null after each channel
     * switch until the first page sets it, and while it is null loadOlderComments does nothing.
     */
    private QueryDocumentSnapshot lastSnapshot;

    private LinearLayoutManager chatLayoutManager;
    private ChatAdapter chatAdapter;
    /**
     * Index 0 is the newest comment, matching the newest-first queries; the reversed layout draws
     * index 0 at the bottom, and older pages are appended at the end.
     */
    private final List<Chat> chatMessages = new ArrayList<>();
    private String currentTitle;
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private ListenerRegistration chatListener;

    private FrameLayout dialogContainer;
    private AppCompatImageView dialogImage;
    /**
     * While true, onChatLoaded clears the list and takes the cursor from the first page, and
     * onChatSnapshot ignores ADDED changes. It is cleared when the first page has been added or
     * turns out empty, and onEvent sets it again before each switch.
     */
    private boolean isInitialLoad = true;
    /**
     * False until the comment listener's first snapshot, whose ADDED documents the first page
     * loads, however the two arrive. Set back to false for each channel.
     */
    private boolean chatListening;
    /** True while an older page is being fetched, so further scroll events do not ask again. */
    private boolean loadingOlder;

    /**
     * sendComment formats the send time with this pattern to name each new comment document.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-HH-mm-ss-SSS8");

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_screen_player);

        // These flags go on the same attrs object that setFullscreen later edits, so toggling page
        // video full screen changes this window's state.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(attrs);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // The extra must have been sent as an ArrayList, or the cast throws. Without a list
        // nothing can play, so the loss is recorded to Crashlytics and the activity closes before
        // any view is set up.
        if (null == (channels = (ArrayList<Channel>) getIntent().getSerializableExtra(getString(R.string.exo_item_list)))) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Throwable("Channel list went null."));
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Defaults to 0 when the extra is missing; an index outside the list throws on the next
        // line.
        int currentMediaPosition = getIntent().getIntExtra(getString(R.string.itemId), 0);
        currentTitle = channels.get(currentMediaPosition).getTitle();

        CookieHelper.clearWebViewCookies();

        CookieHelper.syncDefaultCookieHandler();

        AppCompatImageButton minimizeBtn = findViewById(R.id.minimizeBtn);
        minimizeBtn.setOnClickListener(this::onMinimizeClicked);

        sideBar = findViewById(R.id.sideBar);

        dialogContainer = findViewById(R.id.parentDialog);
        dialogImage = findViewById(R.id.dialogImage);
        closeButton = findViewById(R.id.closeBtn);

        webView = findViewById(R.id.webView);
        playerView = findViewById(R.id.playerView);
        refreshButton = findViewById(R.id.refreshBtn);
        webViewContainer = findViewById(R.id.parentWebView);

        channelRecyclerView = findViewById(R.id.channelRecycler);
        showChannelButton = findViewById(R.id.showChannelBtn);
        controlsLayout = findViewById(R.id.parentControls);
        ChannelAdapter2 channelAdapter = new ChannelAdapter2(channels, this, currentMediaPosition, true);

        LinearLayoutManager channelLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        channelRecyclerView.setLayoutManager(channelLayoutManager);
        channelRecyclerView.setAdapter(channelAdapter);
        channelRecyclerView.setHasFixedSize(true);
        channelRecyclerView.setItemViewCacheSize(5);
        channelRecyclerView.getRecycledViewPool().setMaxRecycledViews(1, 5);

        /* Related to live comments. */
        commentLayout = findViewById(R.id.commentLayout);
        noCommentText = findViewById(R.id.noComment);
        showCommentsButton = findViewById(R.id.showCommentsBtn);

        liveChatRecyclerView = findViewById(R.id.liveChatRecycler);

        chatLayoutManager = new LinearLayoutManager(this);
        // With reverse layout, position 0, the newest comment, sits at the bottom, so the top of
        // the list holds the oldest loaded comment and reaching it asks for an older page.
        chatLayoutManager.setReverseLayout(true);
        liveChatRecyclerView.setLayoutManager(chatLayoutManager);

        View nonVideoLayout = findViewById(R.id.nonVideoLayout);

        ViewGroup videoLayout = findViewById(R.id.videoLayout);

        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

        BlockingWebViewClient webViewClient = new BlockingWebViewClient();

        FullscreenChromeClient webChromeClient = new FullscreenChromeClient(nonVideoLayout, videoLayout, loadingView, webView);

        // When the page's own video enters or leaves full screen, the window flags are set or
        // cleared through the shared attrs.
        webChromeClient.setOnToggledFullscreen(enabled -> setFullscreen(attrs, enabled));

        webView.setInitialScale(-10);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // From API 21 third-party cookies are allowed per WebView; older versions only have the
        // process-wide accept switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        // Every page is requested with this fixed mobile Chrome user agent instead of the
        // WebView's own.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Mobile Safari/537.36");

        /* For live chat. */
        sendButton = findViewById(R.id.sendBtn);
        commentInput = findViewById(R.id.commentEditTxt);

        showChannelButton.setOnClickListener(this::toggleChannelList);
        showCommentsButton.setOnClickListener(this::toggleCommentPanel);

        // loadChannel needs the web view, player view, chat recycler and send button found above,
        // so it runs last, before the dialog ad.
        loadChannel(currentMediaPosition);

        loadDialogAd();
    }

    /**
     * The null checks let this run after onCreate finished early, when no player, web view or
     * listener was set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        }

        if (null != videoPlayer) {
            videoPlayer.release();
        }

        if (null != webView) {
            webView.destroy();
        }

        if (null != this.chatListener) {
            this.chatListener.remove();
        }

        if (null != liveChatRecyclerView) {
            // Detaching the adapter lets the recycler drop its item views along with the activity.
            liveChatRecyclerView.setAdapter(null);
        }

        if (null != chatLayoutManager) {
            chatLayoutManager.setRecycleChildrenOnDetach(true);
        }
    }

    /**
     * The isRegistered check matters because EventBus throws when the same subscriber registers
     * twice, and onStart runs again after every onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }

        if (null != videoPlayer) {
            videoPlayer.start();
        }

        if (null != webView) {
            webView.onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != videoPlayer) {
            videoPlayer.resume();
        }
        if (null != webView) {
            webView.onResume();
        }
    }

    /**
     * Stops the player and pauses the web view while the activity is hidden; onStart starts and
     * resumes them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (null != videoPlayer) {
            videoPlayer.stop();
        }

        if (null != webView) {
            webView.onPause();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (null != videoPlayer) {
            videoPlayer.pause();
        }
    }

    /**
     * isInitialLoad is set first so the new channel's first page replaces the list. performClick
     * runs toggleChannelList, which hides the channel list when it is showing, before the picked
     * channel loads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LastSelectedChannel channel) {
        isInitialLoad = true;
        if (isDestroyed()) {
            return;
        }

        showChannelButton.performClick();
        loadChannel(channel.index);
    }

    /**
     * Back closes the channel list first, then the comment panel, and only leaves the activity
     * when neither is open; the two toggles keep at most one of them open.
     */
    @Override
    public void onBackPressed() {
        if (channelRecyclerView.getVisibility() == View.VISIBLE) {
            channelRecyclerView.setVisibility(View.GONE);
            showChannelButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_up));
        } else if (commentLayout.getVisibility() == View.VISIBLE) {
            sideBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            commentLayout.setVisibility(View.GONE);
            showCommentsButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_left));
        } else {
            super.onBackPressed();
        }
    }

    private void hideDialog(View v) {
        dialogContainer.setVisibility(View.GONE);
    }

    /* Shows a randomly picked dialog ad from the campaign config. */
    private void loadDialogAd() {

        // Runs only when both CampaignModel flags are set.
        if (CampaignModel.isFetchAds() && CampaignModel.isTARGET()) {
            final String dialogUrl, redirectUrl;
            try {
                // DIALOG must be a JSON array of objects with "url" and "redirect" keys; bad JSON
                // or a missing key throws JSONException, which is recorded and skips the ad.
                JSONArray dialogsArray = new JSONArray(CampaignModel.getDIALOG());
                if (dialogsArray.length() <= 0) {
                    return;
                }

                // nextInt(length) gives an index from 0 to length - 1, e.g. 0, 1 or 2 for three
                // dialogs.
                JSONObject dialogObject = dialogsArray.getJSONObject(new Random().nextInt(dialogsArray.length()));
                dialogUrl = dialogObject.getString("url");
                redirectUrl = dialogObject.getString("redirect");

                if (null == dialogContainer || dialogImage == null || null == closeButton) {
                    return;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                return;
            }

            // The dialog container is shown only when Glide reports the image ready and hidden if
            // it fails; returning false lets Glide still set the image on dialogImage.
            try {
                com.bumptech.glide.Glide.with(this).load(dialogUrl)
                        .thumbnail(com.bumptech.glide.Glide.with(this).load(R.drawable.app_banner))
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                        .addListener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target,
                                    com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                dialogContainer.setVisibility(View.VISIBLE);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                                dialogContainer.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(dialogImage);

                // Tapping the image opens the chosen entry's redirect URL outside the app.
                dialogImage.setOnClickListener(view -> openExternalUrl(redirectUrl, view));

                closeButton.setOnClickListener(this::hideDialog);

            } catch (Exception ignore) { }
        }
    }

    /**
     * Switches playback and the comment panel to the channel at channelPosition. Every piece of
     * per-channel state is reset here, so state added per channel has to be cleared here as well.
     */
    private void loadChannel(int channelPosition) {

        if (null != videoPlayer) {
            videoPlayer.pause();
            videoPlayer.start();
            videoPlayer.release();
            videoPlayer = null;
        }

        // A URL ending in ".m3u8" plays in the native player; any other URL loads as a web page.
        if (channels.get(channelPosition).getUrl().endsWith(".m3u8")) {

            // Besides the view, the player receives a Uri parsed from the intent's project_id
            // extra.
            videoPlayer = new StreamPlayer(this, playerView, Uri.parse(getIntent().getStringExtra(getString(R.string.project_id))));

            videoPlayer.setMediaUri(Uri.parse(channels.get(channelPosition).getUrl()));

            videoPlayer.start();
            videoPlayer.resume();

            playerView.setVisibility(View.VISIBLE);
            webViewContainer.setVisibility(View.INVISIBLE);
            // The page of a previous web channel is unloaded, so its sound stops with it.
            webView.loadUrl("about:blank");

            refreshButton.setVisibility(View.GONE);
            controlsLayout.setBackground(getDrawable(R.drawable.gradient_fade_up_down));
            // Refresh is hidden and its listener removed, as only web channels can reload.
            refreshButton.setOnClickListener(null);

        } else {

            // The web view is paused and its history and cache cleared before the next page loads,
            // so the previous page's state does not carry over.
            webView.onPause();
            webView.pauseTimers();
            webView.clearHistory();
            webView.clearCache(true);

            noCommentText.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.INVISIBLE);
            webViewContainer.setVisibility(View.VISIBLE);

            refreshButton.setVisibility(View.VISIBLE);

            // URLs containing "viewhd" keep the -10 initial scale set in onCreate; others use 0,
            // which leaves the scale to the WebView's default.
            if (channels.get(channelPosition).getUrl().contains("viewhd")) {
                webView.setInitialScale(-10);
            } else {
                webView.setInitialScale(0);
            }

            Toast.makeText(this, "Double tap to go in fullscreen.", Toast.LENGTH_SHORT).show();
            // pauseTimers acts on every WebView in the process, so the timers paused above are
            // resumed before the new page loads.
            webView.onResume();
            webView.resumeTimers();
            webView.loadUrl(channels.get(channelPosition).getUrl());

            controlsLayout.setBackground(null);
            refreshButton.setOnClickListener(this::refreshWebView);
        }
        // The title names the Firestore document that holds this channel's comments, for the
        // queries, the listener and sendComment.
        currentTitle = channels.get(channelPosition).getTitle();

        // The adapter is detached and the shared list emptied before any result for the new
        // channel can arrive.
        liveChatRecyclerView.setAdapter(null);

        chatMessages.clear();

        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }

        // Unsubscribe from the previous channel's comments.
        if (chatListener != null) {
            chatListener.remove();
        }

        this.chatListener = null;
        this.chatAdapter = null;
        // chatListening false makes the new listener skip its first snapshot, and the null cursor
        // keeps paging off until the new first page sets it.
        chatListening = false;

        lastSnapshot = null;
        this.chatQuery = null;

        // The new adapter shares chatMessages and gets the new channel's title.
        chatAdapter = new ChatAdapter(FullScreenPlayer.this, chatMessages, currentTitle, true);
        liveChatRecyclerView.setAdapter(chatAdapter);

        // The previous channel's scroll listener goes, so one scroll asks for one older page.
        liveChatRecyclerView.clearOnScrollListeners();
        liveChatRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // canScrollVertically(-1) is false once the list cannot move further up, which in
                // the reversed layout means the oldest loaded comment is on screen.
                if (!recyclerView.canScrollVertically(-1)) {
                    if (!isDestroyed()) {
                        loadOlderComments();
                    }
                }
            }
        });

        // The listener reads currentTitle when pressed, so comments go to whichever channel is
        // showing.
        sendButton.setOnClickListener(this::sendComment);

        /* First page of comments, newest first. */
        chatQuery = firestore.collection(getString(R.string.Channels))
                .document(currentTitle) /* Currently watching channel. */
                .collection(getString(R.string.comments))
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .limit(10L);

        // The first page is fetched once per channel; onChatLoaded replaces the list with it while
        // isInitialLoad is set.
        chatQuery.get().addOnCompleteListener(this::onChatLoaded);

        /* Listen for new comments. */
        this.chatListener = firestore.collection(getString(R.string.Channels))
                .document(currentTitle) /* Currently watching channel. */
                .collection(getString(R.string.comments)).addSnapshotListener(this::onChatSnapshot);
    }

    /**
     * Fills the list with the first page, newest first. While isInitialLoad is set the list is
     * cleared and the cursor becomes the last, oldest document, e.g. the tenth of ten. A failed
     * fetch changes nothing.
     */
    private void onChatLoaded(Task<QuerySnapshot> task) {

        if (task.isSuccessful()) {

            // An empty result still clears isInitialLoad, so the listener starts showing new
            // comments on a channel with none.
            if (task.getResult() == null || task.getResult().isEmpty()) {

                this.isInitialLoad = false;
                return;
            }

            if (this.isInitialLoad) {

                chatMessages.clear();
                chatAdapter.notifyDataSetChanged();

                /* Keep the last snapshot as the cursor for the next page. */
                this.lastSnapshot = (QueryDocumentSnapshot) task.getResult().getDocuments().get(task.getResult().size() - 1);
            }

            int index = 0;

            for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                final Chat chatMessage = documentSnapshot.toObject(Chat.class);
                if (null == chatMessage) {
                    continue;
                }
                chatMessage.withId(documentSnapshot.getId());
                chatMessages.add(chatMessage);
                chatAdapter.notifyItemInserted(chatMessages.size());
                String source = documentSnapshot.getMetadata().hasPendingWrites() ? "Local" : "Server";
                Log.i("Chat", "Data fetched from " + source + "\n" + documentSnapshot.getData());

                if (index == task.getResult().size() - 1) {
                    isInitialLoad = false;
                }
                index++;
            }

            // The empty-comment text is hidden only when this page had documents.
            noCommentText.setVisibility(View.GONE);
        }
    }

    /* Appends an older page of comments. */
    private void onOlderCommentsLoaded(Task<QuerySnapshot> task) {
        // The flag is cleared before anything else, on success, empty result or failure, so the
        // next scroll to the top can ask again.
        loadingOlder = false;

        if (task.isSuccessful()) {

            if (task.getResult() == null || task.getResult().isEmpty()) {
                return;
            }

            // The cursor moves to this page's oldest document; an empty page leaves it where it
            // was.
            this.lastSnapshot = (QueryDocumentSnapshot) task.getResult().getDocuments().get(task.getResult().size() - 1);

            for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                final Chat chatMessage = documentSnapshot.toObject(Chat.class);
                if (null != chatMessage) {
                    chatMessage.withId(documentSnapshot.getId());
                    // Older comments are appended at the end of the list, which the reversed
                    // layout shows at the top.
                    chatMessages.add(chatMessage);
                    chatAdapter.notifyItemInserted(chatMessages.size());
                    String source = documentSnapshot.getMetadata().hasPendingWrites() ? "Local" : "Server";
                    Log.i("Chat", "Data fetched from " + source + "\n" + documentSnapshot.getData());
                }
            }

        } else if (!isDestroyed()) {
            Toast.makeText(this, "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the next page with the same newest-first order, starting after the cursor and five at
     * a time; after a first page of ten, the first call returns the 11th to 15th newest.
     */
    private void loadOlderComments() {

        // Does nothing until a first page has set the cursor, or while an older page is loading.
        if (null != lastSnapshot && !loadingOlder) {
            loadingOlder = true;

            chatQuery = firestore.collection(getString(R.string.Channels))
                    .document(currentTitle) /* Currently watching channel. */
                    .collection(getString(R.string.comments))
                    .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                    .startAfter(this.lastSnapshot)
                    .limit(5L);

            chatQuery.get().addOnCompleteListener(this::onOlderCommentsLoaded);
        }
    }

    /**
     * Sets or clears fullscreen and keep-screen-on on the shared params and applies them again;
     * LOW_PROFILE dims the system bars and VISIBLE restores them.
     */
    private void setFullscreen(WindowManager.LayoutParams params, boolean enabled) {

        if (enabled) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getWindow().setAttributes(params);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getWindow().setAttributes(params);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private void refreshWebView(View v) {
        webView.reload();
    }

    private void onMinimizeClicked(View v) {
        onBackPressed();
    }

    /**
     * Opening the channel list clicks the comment button when the comment panel is open, so only
     * one panel shows at a time.
     */
    private void toggleChannelList(View v) {
        if (channelRecyclerView.getVisibility() == View.VISIBLE) {
            channelRecyclerView.setVisibility(View.GONE);
            showChannelButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_up));
        } else {
            channelRecyclerView.setVisibility(View.VISIBLE);
            showChannelButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_down));
            if (null != commentLayout && commentLayout.getVisibility() == View.VISIBLE) {
                showCommentsButton.performClick();
            }
        }
    }

    /**
     * The sidebar gets a dark background only while comments show; opening them closes the channel
     * list through its button.
     */
    private void toggleCommentPanel(View v) {
        if (commentLayout.getVisibility() == View.VISIBLE) {
            sideBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            commentLayout.setVisibility(View.GONE);
            showCommentsButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_left));
        } else {
            sideBar.setBackgroundColor(getResources().getColor(R.color.light_dark));
            commentLayout.setVisibility(View.VISIBLE);
            showCommentsButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_right));
            if (channelRecyclerView.getVisibility() == View.VISIBLE) {
                showChannelButton.performClick();
            }
        }
    }

    /**
     * Any failure, such as no app able to open the URL, is shown as a Toast rather than thrown.
     */
    private void openExternalUrl(String url, View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The listener's first snapshot lists every existing comment as ADDED; chatListening is still
     * false then, so they are skipped, and it is set at the end so that later ADDED changes are
     * prepended.
     */
    private void onChatSnapshot(QuerySnapshot data, FirebaseFirestoreException e) {

        // The error is only logged; a null snapshot then leaves the list as it is.
        if (null != e) {
            Log.w("Chat", "ERROR : ", e);
        }

        if (data != null) {

            for (com.google.firebase.firestore.DocumentChange change : data.getDocumentChanges()) {

                switch (change.getType()) {

                    case ADDED:

                        /* Only handled once the initial load and the listener's first snapshot are done and the metadata flag is not set. */
                        if (isInitialLoad || !chatListening || data.getMetadata().hasPendingWrites()) {
                            break;
                        }

                        // New comments go to index 0 and the list scrolls there, the bottom in the
                        // reversed layout.
                        final Chat chatMessage = change.getDocument().toObject(Chat.class);
                        chatMessages.add(0, chatMessage);

                        chatAdapter.notifyItemInserted(0);
                        /* Scroll to the newly added comment. */
                        liveChatRecyclerView.smoothScrollToPosition(0);

                        if (noCommentText.getVisibility() == View.VISIBLE) {
                            noCommentText.setVisibility(View.GONE);
                        }

                        break;
                    case MODIFIED:
                        // Entries are matched by comparing the document id with DocumentID.
                        // Only the first match changes, and a change with no match is ignored.
                        for (int i = 0; i < chatMessages.size(); i++) {
                            if (change.getDocument().getId().equals(chatMessages.get(i).DocumentID)) {
                                Chat chatModified = change.getDocument().toObject(Chat.class);
                                chatMessages.set(i, chatModified);
                                chatAdapter.notifyItemChanged(i);
                                Log.i("Chat", "Updated Post: " + chatMessages.get(i).getDescription());
                                break;
                            }
                        }
                        break;
                    case REMOVED:
                        // A removed comment is dropped at its first matching index; the range
                        // notice also redraws the entries after it, which have moved down one
                        // place.
                        for (int i = 0; i < chatMessages.size(); i++) {

                            if (change.getDocument().getId().equals(chatMessages.get(i).DocumentID)) {

                                Log.i("Chat", "Removed Post: " + chatMessages.get(i).getDescription());

                                chatMessages.remove(i);
                                chatAdapter.notifyItemRemoved(i);
                                chatAdapter.notifyItemRangeChanged(i, chatMessages.size());
                                break;
                            }
                        }
                        break;
                }
            }
            // Set only after a non-null snapshot, so an error before the first snapshot keeps
            // ADDED changes ignored.
            chatListening = true;
        }
    }

    /**
     * Writes the trimmed input as a new comment under the current channel with its time, text and
     * the signed-in user's uid; blank input stops it before any network work.
     */
    private void sendComment(View view) {
        if (null == commentInput.getText()) {
            return;
        }

        /* Always trim text... */
        if (commentInput.getText().toString().trim().isEmpty()) {
            return;
        }

        // A user without an email counts as not signed in, so the comment is not sent.
        if (FirebaseAuth.getInstance().getCurrentUser() == null
                || FirebaseAuth.getInstance().getCurrentUser().getEmail() == null
                || FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
            Toast.makeText(this, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> comment = new HashMap<>();
        // The time is stored in epoch milliseconds; both comment queries sort on this field.
        comment.put(getString(R.string.time), new Date().getTime());
        comment.put(getString(R.string.description), commentInput.getText().toString().trim());
        comment.put(getString(R.string.uid), FirebaseAuth.getInstance().getCurrentUser().getUid());

        // Each document is named by dateFormat from the send time, and the result callbacks only
        // scroll or show an error.
        firestore.collection(getString(R.string.Channels))
                .document(currentTitle) /* Currently watching channel. */
                .collection(getString(R.string.comments))
                .document(dateFormat.format(new Date().getTime()))
                .set(comment)
                .addOnSuccessListener(this::scrollToLatest)
                .addOnFailureListener(this::showErrorToast);

        /* Clear the input field */
        commentInput.setText(null);
    }

    /**
     * After a successful write the list scrolls to position 0, where the listener inserts the new
     * comment.
     */
    private void scrollToLatest(Void aVoid) {
        liveChatRecyclerView.smoothScrollToPosition(0);
    }

    private void showErrorToast(Exception exception) {
        Toast.makeText(this, "Error : " + exception.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /* Keeps the web view from following any navigation on its own. */
    private static class BlockingWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
    }
}
