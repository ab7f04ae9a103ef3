/*
 * Lists stream channels fetched as JSON and, for the chosen channel, plays its stream either in an
 * ExoPlayer PlayerView or in a WebView inside a panel that can expand and collapse, alongside
 * Firestore view, like and comment counts and a live chat. fetchChannels hands the response to
 * parseChannels, which fills the channels list shared with ChannelAdapter. onChannelSelected, an
 * UploadCallback method also reached from the EventBus handler, removes the previous channel's
 * listeners and chat state, calls loadStream, then attaches new snapshot listeners. Chat comes
 * from two sources that must not overlap: a first page of 10 plus older pages of 5 loaded on
 * scroll, and a live listener whose ADDED events are gated by initialLoad and liveChatStarted.
 * Lifecycle callbacks pause and resume the player and WebView, and onDetach removes the Firestore
 * listeners and destroys the WebView.
 */
package com.renbetro.nonton.bola.screens;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.tasks.Task;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.activities.FullScreenPlayer;
import com.renbetro.nonton.bola.activities.UserListActivity;
import com.renbetro.nonton.bola.adapters.ChannelAdapter;
import com.renbetro.nonton.bola.adapters.ChatAdapter;
import com.renbetro.nonton.bola.player.StreamPlayer;
import com.renbetro.nonton.bola.models.CampaignModel;
import com.renbetro.nonton.bola.models.Channel;
import com.renbetro.nonton.bola.models.Chat;
import com.renbetro.nonton.bola.models.LastSelectedChannel;
import com.renbetro.nonton.bola.utils.CookieHelper;
import com.renbetro.nonton.bola.utils.ImageShareHelper;
import com.renbetro.nonton.bola.utils.NumberFormatter;
import com.renbetro.nonton.bola.utils.UploadCallback;
import com.renbetro.nonton.bola.utils.YoutubeLayout;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveStreamFragment extends Fragment implements UploadCallback {
    /**
     * Shared by updateViewCount, updateLikeCount and updateCommentCount to turn raw counts into
     * label text before the singular or plural word is appended.
     */
    private final NumberFormatter numberFormatter = new NumberFormatter();
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Channels accepted by parseChannels, in response order. ChannelAdapter holds this same list,
     * so each change here is followed by an adapter notify; selectedIndex and EventBus indexes are
     * positions in it, and openFullScreen passes the whole list on.
     */
    private final List<Channel> channels = new ArrayList<>();
    /**
     * Formats the current time into the document ID of each comment written in postComment; the
     * chat queries order by the separate time field, not by this ID.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-HH-mm-ss-SSS8");
    /**
     * Backing list of ChatAdapter with the newest comment at index 0: paged results are appended
     * in descending time order and live additions are inserted at 0. Each add, set or remove is
     * paired with the matching adapter notify call.
     */
    private final List<Chat> chatMessages = new ArrayList<>();
    private AppCompatTextView shareText, likeCount, viewCount, channelName, commentCount, noCommentText, webRefresh, noContentText;
    /**
     * Name of the open channel, set by onChannelSelected; loadMoreComments builds its Firestore
     * path from it and shareScreenshot passes it on for the saved image.
     */
    private String channelId;
    private LinearLayoutManager channelLayoutManager;
    private LinearLayoutManager chatLayoutManager;
    private YoutubeLayout dragLayout;
    /**
     * Position of the open channel in channels; openFullScreen checks it against the list size
     * before reading.
     */
    private int selectedIndex;
    private ChannelAdapter channelAdapter;
    private AppCompatEditText commentInput;
    private WebView webView;
    private LinearLayoutCompat detailLayout;
    private AppCompatImageButton playButton, sendButton;
    private PlayerView playerView;
    /**
     * Set by loadStream to record which surface shows the stream; shareScreenshot passes it on so
     * the WebView case saves the app banner instead of a video frame.
     */
    private boolean usingWebView = false;
    /**
     * detailsVisible starts false, so the first tap on the channel name shows the details.
     * isPlaying mirrors the play button: true while it shows the pause icon, false while it shows
     * play.
     */
    private boolean detailsVisible, isPlaying = true;
    private RecyclerView channelRecycler, chatRecycler;
    private ChatAdapter chatAdapter;
    /**
     * Cursor for older chat pages: taken from the first page in onChatPageLoaded, moved to the
     * last document of each older page in onChatLoaded, and cleared on a channel change. While it
     * is null, loadMoreComments does nothing.
     */
    private DocumentSnapshot lastDocument;
    /**
     * One registration per Firestore snapshot listener of the open channel; each is removed when
     * another channel opens and again in onDetach.
     */
    private ListenerRegistration viewsListener, likesListener, commentsListener, userLikeListener, chatListener;
    /**
     * Null while the WebView path is in use and after releasePlayer.
     */
    private StreamPlayer streamPlayer;
    /**
     * True from a channel switch until the first chat page has been handled; while true,
     * onChatChanged drops ADDED events.
     */
    private boolean initialLoad = true;
    // False until the chat listener's first snapshot, which lists every existing comment, is handled.
    private boolean liveChatStarted;
    /**
     * Left unchanged unless ad fetching is on and the configured list has an entry; it is handed
     * to FullScreenPlayer.
     */
    private String adUrl = "";
    /**
     * Width in pixels of the panel header, read once after its first layout. Until then it is 0,
     * which the viewhd scaling in loadStream treats as the smallest width.
     */
    private int webWidth;
    /**
     * The most recent chat query; page callbacks compare their own query with it by reference and
     * drop their result once it has been replaced.
     */
    private Query chatQuery;

    /**
     * Volley error callback of fetchChannels. The status text shows the error and a tap on it
     * calls retryFetch, so the same label doubles as a retry button.
     */
    private void showError(VolleyError error) {
        if (isRemoving() || isDetached() || getContext() == null) {
            return;
        }
        noContentText.setVisibility(View.VISIBLE);
        noContentText.setText(R.string.error);
        noContentText.setOnClickListener(this::retryFetch);
    }

    /**
     * Fed by the comment listener with the number of comment documents, so the label shows the
     * channel total, not just the pages loaded into the chat.
     */
    private void updateCommentCount(int count) {
        commentCount.setText(" " + numberFormatter.formatCount(count) + " Komentar");
        animateView(commentCount, Techniques.Bounce);
    }

    /**
     * Only a count above 1 takes the plural word; both 0 and 1 get the singular. For example 1 is
     * followed by Like and 2 by Likes, after whatever text formatCount returns.
     */
    private void updateLikeCount(int count) {
        String status = (count > 1) & (count != 0) ? " Likes" : " Like";
        likeCount.setText(" " + numberFormatter.formatCount(count) + status);
        animateView(likeCount, Techniques.Bounce);
    }

    /**
     * Success callback of the like write; the Void parameter only fits the Firestore listener
     * type.
     */
    private void showLikedIcon(Void v) {
        likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_solid, 0, 0, 0);
    }

    /**
     * Same rule as updateLikeCount: Views only for counts above 1.
     */
    private void updateViewCount(int count) {
        String status = (count > 1) & (count != 0) ? " Views" : " View";
        viewCount.setText(" " + numberFormatter.formatCount(count) + status);
        animateView(viewCount, Techniques.Bounce);
    }

    /**
     * Releases any previous player and pauses and clears the WebView first, so only one surface
     * plays after a switch. Any URL containing .m3u8 goes to StreamPlayer over playerView; every
     * other URL is loaded in the WebView with the play button hidden, since togglePlayback only
     * drives the player.
     */
    private void loadStream(String url, boolean isResuming) {
        if (isRemoving() || isDetached() || getContext() == null) {
            return;
        }
        releasePlayer();
        resetWebView();

        //If the video stream is in m3u8 extension, it will be played with exo player
        //Else it will be loaded with web view

        if (url.endsWith(".m3u8") || url.contains(".m3u8")) {
            usingWebView = false;
            // The stream URI is given after construction, before start and resume.
            streamPlayer = new StreamPlayer(getContext(), playerView, Uri.parse(""));
            streamPlayer.setMediaUri(Uri.parse(url));
            streamPlayer.start();
            streamPlayer.resume();

            playButton.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
            webRefresh.setVisibility(View.INVISIBLE);

            // When the channel returns through the EventBus handler, isResuming is true: the
            // stream is prepared but left paused, and the return keeps the button icon and
            // isPlaying as they were.
            if (isResuming && playerView.getPlayer() != null) {
                playerView.getPlayer().setPlayWhenReady(false);
                return;
            } else {
                playButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_pause));
                isPlaying = true;
            }
        } else {
            usingWebView = true;
            playButton.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.VISIBLE);
            webRefresh.setVisibility(View.VISIBLE);

            //To fit the video stream encoded in WebView properly
            if (url.contains("viewhd")) {
                // For viewhd pages the zoom follows webWidth: at most 720 gives 115 percent, 721
                // to 1080 gives 170 percent, and a wider header keeps the scale set earlier.
                if (webWidth <= 720) {
                    webView.setInitialScale(115);
                } else if (webWidth <= 1080) {
                    webView.setInitialScale(170);
                }
            } else {
                // A scale of 0 returns the initial zoom to the WebView default, which with wide
                // viewport and overview mode fits the page to the view width.
                webView.setInitialScale(0);
            }

            // resetWebView paused the WebView and its timers, so both are resumed before loading;
            // pauseTimers and resumeTimers act on every WebView of the app.
            webView.onResume();
            webView.resumeTimers();
            webView.loadUrl(url);
        }

        // The share text saves a screenshot through shareScreenshot and saveImage.
        shareText.setOnClickListener(this::shareScreenshot);
    }

    /**
     * Failure of the like write: the icon returns to the unliked outline.
     */
    private void onLikeFailed(Exception e) {
        Toast.makeText(getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_stroke, 0, 0, 0);
    }

    /**
     * Runs once saveImage has the storage permission. It creates the app's external pictures
     * folder when storage is mounted, takes a bitmap, and hands it to ImageShareHelper with the
     * channel name and the channel list view. Any exception or error in these steps is caught and
     * only printed, so a failed capture does not end the screen.
     */
    private void saveScreenshot(String channelName, boolean isWebView) {
        try {
            //Checks for null object to prevent fatal crash

            if (isRemoving() || isDetached() || getContext() == null) {
                return;
            }

            //Checks if the storage is mounted to proceed
            String state = Environment.getExternalStorageState();

            File picturesDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "");

            //Creates folder automatically with default storage
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                try {
                    // mkdirs returns false when the folder already exists or cannot be made, so
                    // the log line appears only when a folder is actually created.
                    if (picturesDir.mkdirs()) {
                        Log.d("LiveStream Fragment", "New folder is created.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            //Getting the texture view from exo player
            Bitmap bitmap;

            //If web view is on use default banner
            if (isWebView && getContext() != null) {
                bitmap = defaultBanner();
            } else {
                // A frame can be read only from a TextureView surface; with no surface yet the
                // method returns without saving.
                TextureView textureView = (TextureView) playerView.getVideoSurfaceView();

                if (textureView == null) {
                    return;
                }

                bitmap = Bitmap.createBitmap(textureView.getBitmap());
            }

            ImageShareHelper.saveBitmapAndShare(channelName, channelRecycler, bitmap);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the like direction from a fresh read: an existing like document for this user is
     * deleted, a missing one is created with the time map, and a null snapshot does nothing. The
     * icon changes only after the write succeeds, and the user-like listener also updates it.
     */
    private void toggleLike(String uid, String channelName, Map<String, Object> like, DocumentSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }

        if (snapshot.exists()) {
            removeLike(uid, channelName);
        } else {
            firestore.collection(getString(R.string.Channels)).document(channelName).collection(getString(R.string.likes)).document(uid).set(like).addOnSuccessListener(this::showLikedIcon).addOnFailureListener(this::onLikeFailed);
        }
    }

    /**
     * Failure of the read that comes before a toggle; the icon is reset to the unliked outline
     * whatever the state was.
     */
    private void onToggleLikeFailed(Exception e) {
        Toast.makeText(getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_stroke, 0, 0, 0);
    }

    /**
     * Completion handler for the older pages from loadMoreComments. Each page of up to 5 is
     * appended after the comments already shown, so with the reversed chat layout older comments
     * appear above them. The cursor moves to the page's last document before the loop, so the next
     * load continues from there.
     */
    private void onChatLoaded(Task<QuerySnapshot> task) {
        if (task.isSuccessful()) {
            //Checks if the documents are empty to prevent OOB exception
            if (task.getResult() == null || task.getResult().isEmpty()) {
                return;
            }

            //Last document for pagination
            lastDocument = task.getResult().getDocuments().get(task.getResult().size() - 1);

            for (DocumentSnapshot document : task.getResult()) {
                Chat comment = document.toObject(Chat.class);

                // A null comment ends the rest of this page with return. onChatPageLoaded uses
                // continue for the same case.
                if (comment == null) {
                    return;
                }

                comment.withId(document.getId());
                chatMessages.add(comment);

                // The new row's index is the list size minus one after the add, e.g. 12 once the
                // 13th comment is in.
                chatAdapter.notifyItemInserted(chatMessages.size() - 1);

                Log.i("Chat", "Data fetched from " + (document.getMetadata().hasPendingWrites() ? "Local" : "Server") + "\n" + document.getData());

            }
        } else {
            if (!isDetached()) {
                Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows or hides the details under the channel name and swaps the arrow on the right of the
     * name: down while hidden, up while shown.
     */
    private void toggleDetails(View view) {
        if (detailsVisible) {
            detailsVisible = false;
            channelName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
            detailLayout.setVisibility(View.GONE);
        } else {
            detailsVisible = true;
            channelName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
            detailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only on the player path; with the WebView the button is hidden and streamPlayer is
     * null. setPlayWhenReady pauses or resumes without releasing the stream, and the icon shows
     * the action the next tap will take.
     */
    private void togglePlayback(View view) {
        if (streamPlayer == null || getContext() == null || playerView.getPlayer() == null) {
            return;
        }

        if (isPlaying) {
            playerView.getPlayer().setPlayWhenReady(false);
            playButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_play));
            isPlaying = false;
        } else {
            playerView.getPlayer().setPlayWhenReady(true);
            playButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_pause));
            isPlaying = true;
        }
    }

    /**
     * Opens FullScreenPlayer only for channels whose is_fullscreen value parsed to 1; other
     * channels ignore the tap. The activity gets the ad URL, the whole channel list and the
     * current index.
     */
    private void openFullScreen(View view) {
        if (isRemoving() || isDetached() || getContext() == null || selectedIndex >= channels.size() || channels.get(selectedIndex).getIsFull() != 1) {
            return;
        }

        startActivity(new Intent(getContext(), FullScreenPlayer.class)
                .putExtra(getString(R.string.project_id), adUrl)
                .putExtra(getString(R.string.exo_item_list), (Serializable) channels)
                .putExtra(getString(R.string.itemId), selectedIndex));
    }

    /**
     * Bound to the drop-down button; it calls expand on the panel, the same call onBackKey makes
     * when the bottom view is fully opaque.
     */
    private void collapsePanel(View view) {
        dragLayout.expand();
    }

    /**
     * Key listener set on the root view in onResume. On back release it checks in order: leave
     * when the panel is hidden, call expand when the bottom view is fully opaque, scroll the
     * channel list to the top when it is not there, otherwise leave. Returning true consumes the
     * key; key-down events and other keys return false and pass on.
     */
    private boolean onBackKey(View view, int keyCode, KeyEvent keyEvent) {

        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            //When this view is not visible
            if (dragLayout.getVisibility() == View.INVISIBLE) {
                getActivity().onBackPressed();
                //When this view is expanded
            } else if (dragLayout.getBottomView().getAlpha() == 1) {
                dragLayout.expand();
                //When the view is scrolled down
            } else if (channelRecycler.canScrollVertically(-1)) {
                channelRecycler.smoothScrollToPosition(0);
            } else {
                getActivity().onBackPressed();
            }

            return true;
        }

        return false;
    }

    /**
     * Request code 0 is the one onRequestPermissionsResult handles.
     */
    private void requestStoragePermission(View view) {
        if (getActivity() == null) {
            return;
        }
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    /**
     * Listener on the channel document itself; a missing document shows 0 views.
     */
    private void onViewsUpdate(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
        if (e != null || getContext() == null) {
            return;
        }
        if (snapshot != null && snapshot.exists()) {
            // A missing or non-numeric views field counts as 0, and a value like 1.5 is cut to 1.
            Object views = snapshot.get(getString(R.string.views).toLowerCase());
            updateViewCount(views instanceof Number ? ((Number) views).intValue() : 0);
        } else {
            updateViewCount(0);
        }
    }

    /**
     * One like document exists per user ID, so the number of documents in the likes collection
     * counts each user once.
     */
    private void onLikesUpdate(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
        if (e != null || getContext() == null) {
            return;
        }

        if (queryDocumentSnapshots != null) {
            updateLikeCount(queryDocumentSnapshots.size());
        } else {
            updateLikeCount(0);
        }
    }

    /**
     * Counts all comment documents on every snapshot, independent of how many comments the chat
     * list has loaded.
     */
    private void onCommentsUpdate(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
        if (e != null || getContext() == null) {
            return;
        }

        if (queryDocumentSnapshots != null) {
            updateCommentCount(queryDocumentSnapshots.size());
        } else {
            updateCommentCount(0);
        }
    }

    /**
     * Listens to the current user's own like document, so the heart icon follows that document
     * whatever changes it, not only taps on this screen.
     */
    private void onUserLikeUpdate(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
        if (e != null || getContext() == null) {
            return;
        }

        if (snapshot != null && snapshot.exists()) {
            likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_solid, 0, 0, 0);
        } else {
            likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_stroke, 0, 0, 0);
        }
    }

    /**
     * Position 0 is the newest comment, which the reversed layout places at the bottom.
     */
    private void onCommentPosted(Void v) {
        chatRecycler.smoothScrollToPosition(0);
    }

    private void onCommentFailed(Exception e) {
        Toast.makeText(getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Every counter update and the panel opening play a 700 ms animation through this.
     */
    private void animateView(View v, Techniques technique) {
        YoYo.with(technique).duration(700).playOn(v);
    }

    /**
     * Pause, stop and release are all called before the reference is dropped, so the next
     * loadStream always builds a new StreamPlayer.
     */
    private void releasePlayer() {
        if (streamPlayer != null) {
            streamPlayer.pause();
            streamPlayer.stop();
            streamPlayer.release();
            streamPlayer = null;
        }
    }

    /**
     * Posts the trimmed input as a comment of the given channel. Blank input is ignored, and a
     * user without a non-empty email is told to sign in. The document holds the time in
     * milliseconds, which the chat queries order by, the text and the user ID. The input is
     * cleared as soon as the write is issued, before it completes.
     */
    private void postComment(String channelName, View view) {
        if (commentInput.getText() == null) {
            return;
        }

        if (commentInput.getText().toString().trim().isEmpty()) {
            return;
        }

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            if (FirebaseAuth.getInstance().getCurrentUser().getEmail() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                Toast.makeText(getContext(), "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            Toast.makeText(getContext(), "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> comment = new HashMap<>();
        comment.put(getString(R.string.time), new Date().getTime());
        comment.put(getString(R.string.description), commentInput.getText().toString().trim());
        comment.put(getString(R.string.uid), FirebaseAuth.getInstance().getCurrentUser().getUid());

        firestore.collection(getString(R.string.Channels)).document(channelName).collection(getString(R.string.comments))
                .document(dateFormat.format(new Date().getTime()))
                .set(comment)
                .addOnSuccessListener(this::onCommentPosted)
                .addOnFailureListener(this::onCommentFailed);

        commentInput.setText(null);
    }

    /**
     * Runs before each new stream so the previous page stops and its history and cache are not
     * reused; clearCache(true) also removes the disk cache.
     */
    private void resetWebView() {
        webView.onPause();
        webView.pauseTimers();
        webView.clearHistory();
        webView.clearCache(true);
    }

    /**
     * Starting state of each channel response: the list is emptied and the message shown.
     * parseChannels hides the message when it adds a channel, so it stays only when no entry
     * passes its filter.
     */
    private void showNoChannels() {
        channels.clear();
        channelAdapter.notifyDataSetChanged();
        noContentText.setVisibility(View.VISIBLE);
        noContentText.setText("No channel available for now...");
    }

    /**
     * Bound to a tap on the like count; sign-in is checked in addLike.
     */
    private void onLikeClicked(String channelName, View view) {
        addLike(channelName);
    }

    /**
     * Deletes this user's like. Success shows the outline; failure restores the solid icon, since
     * the like is still stored.
     */
    private void removeLike(String uid, String channelName) {
        firestore.collection(getString(R.string.Channels)).document(channelName).collection(getString(R.string.likes)).document(uid).delete().addOnSuccessListener(this::showUnlikedIcon).addOnFailureListener(this::onRemoveLikeFailed);
    }

    /**
     * A long press opens UserListActivity with the path of the channel's likes collection, made of
     * the Channels name, the channel name and the likes name joined by slashes. Returning true
     * keeps the long press from also counting as a tap.
     */
    private boolean onLikeLongClick(String channelName, View view) {
        startActivity(new Intent(getContext(), UserListActivity.class)
                .putExtra(getString(R.string.itemId), getString(R.string.Channels) + "/" + channelName + "/" + getString(R.string.likes)));
        return true;
    }

    //Default banner used when the stream is shown in the web view
    private Bitmap defaultBanner() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.app_banner);
    }

    /**
     * Completion handler of the first page of 10 from onChannelSelected. A missing or empty result
     * clears initialLoad at once, so live comments show from then on. Otherwise the cursor comes
     * from the last document and comments are appended newest first.
     */
    private void onChatPageLoaded(Task<QuerySnapshot> task) {
        if (task.isSuccessful()) {
            //Checks if the documents are empty to prevent OOB exception
            if (task.getResult() == null || task.getResult().isEmpty()) {
                initialLoad = false;
                return;
            }

            //Last document for pagination
            if (initialLoad) {
                lastDocument = task.getResult().getDocuments().get(task.getResult().size() - 1);
            }

            // counter counts the documents added so far; when it equals size minus one, as on the
            // 10th document of a full page of 10, initialLoad is cleared and onChatChanged starts
            // showing ADDED events.
            int counter = 0;

            for (DocumentSnapshot document : task.getResult()) {
                Chat comment = document.toObject(Chat.class);

                if (comment == null) {
                    continue;
                }

                comment.withId(document.getId());
                chatMessages.add(comment);

                chatAdapter.notifyItemInserted(chatMessages.size() - 1);

                Log.i("Chat", "Data fetched from " + (document.getMetadata().hasPendingWrites() ? "Local" : "Server") + "\n" + document.getData());

                if (counter == task.getResult().size() - 1) {
                    initialLoad = false;
                }
                counter++;
            }

            // Reached only after a non-empty page, so the no-comment text goes away.
            noCommentText.setVisibility(View.GONE);
        }
    }

    /**
     * Failure of the like delete.
     */
    private void onRemoveLikeFailed(Exception e) {
        Toast.makeText(getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_solid, 0, 0, 0);
    }

    private void showUnlikedIcon(Void v) {
        likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_stroke, 0, 0, 0);
    }

    /**
     * Live listener on all comments of the open channel. Errors are logged and reported and the
     * snapshot ignored. ADDED inserts at the top under the rules below, MODIFIED replaces the
     * matching comment in place, and REMOVED deletes it; matching goes by document ID and stops at
     * the first hit.
     */
    private void onChatChanged(QuerySnapshot snapshot, FirebaseFirestoreException e) {
        if (e != null || getContext() == null || isDetached()) {
            Log.w("Chat", "ERROR : ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }

        if (snapshot != null) {
            for (DocumentChange dc : snapshot.getDocumentChanges()) {
                switch (dc.getType()) {
                    case ADDED:
                        // While initialLoad is true, and in the listener's first snapshot, ADDED
                        // events are skipped because those documents come from the paged query.
                        // After that, new comments go in at index 0, matching the newest-first
                        // time order.
                        if (!initialLoad && liveChatStarted) {
                            //Checks if the change event comes from local before notifying to chat screen
                            if (!snapshot.getMetadata().hasPendingWrites()) {
                                Chat chatMessage = dc.getDocument().toObject(Chat.class);
                                chatMessages.add(0, chatMessage);
                                chatAdapter.notifyItemInserted(0);
                                chatRecycler.smoothScrollToPosition(0);
                                if (noCommentText.getVisibility() == View.VISIBLE) {
                                    noCommentText.setVisibility(View.GONE);
                                }
                            }
                        }
                        break;
                    case MODIFIED:
                        // Linear search by document ID; a change to a comment that has not been
                        // loaded finds no match and is dropped.
                        for (int i = 0; i < chatMessages.size(); i++) {
                            if (dc.getDocument().getId().equals(chatMessages.get(i).DocumentID)) {
                                Chat chatMessage = dc.getDocument().toObject(Chat.class);
                                chatMessages.set(i, chatMessage);
                                chatAdapter.notifyItemChanged(i);
                                Log.i("Chat", "Updated Post: " + chatMessages.get(i).getDescription());
                                break;
                            }
                        }

                        break;
                    case REMOVED:
                        for (int i = 0; i < chatMessages.size(); i++) {
                            if (dc.getDocument().getId().equals(chatMessages.get(i).DocumentID)) {
                                Log.i("Chat", "Removed Post: " + chatMessages.get(i).getDescription());
                                chatMessages.remove(i);
                                chatAdapter.notifyItemRemoved(i);
                                // Rows from the removed index onward are rebound so their
                                // positions match the shorter list.
                                chatAdapter.notifyItemRangeChanged(i, chatMessages.size());

                                // An empty list brings the no-comment text back.
                                if (chatMessages.isEmpty()) {
                                    noCommentText.setVisibility(View.VISIBLE);
                                }

                                break;
                            }
                        }
                        break;
                }
            }
        }
        // Set after each handled snapshot, including the first, so only the first is skipped for
        // ADDED; the error return above leaves it unchanged.
        liveChatStarted = true;
    }

    /**
     * Click target of the share text; it uses the channel and surface recorded by the last channel
     * selection.
     */
    private void shareScreenshot(View view) {
        saveImage(channelId, usingWebView);
    }

    /**
     * Volley success callback. An entry is kept only when stream_key is othersource and its title
     * lacks a certain text; it becomes a Channel built from the stream URL, title, a shared
     * description, cover and fullscreen flag. A JSONException skips only that entry, and the loop
     * stops if the fragment is leaving.
     */
    private void parseChannels(JSONArray jsonArray) {
        showNoChannels();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                if (isRemoving() || isDetached() || getContext() == null) {
                    break;
                }
                JSONObject channel = jsonArray.getJSONObject(i);

                if (channel.getString("stream_key").equals("othersource") && !channel.getString("title").contains("7Bet")) {
                    channels.add(new Channel(channel.getString("stream_url"),
                            channel.getString("title"), getString(R.string.desc_stream), channel.getString("cover"), channel.getInt("is_fullscreen")));

                    // The new channel's position in channels, not i: skipped entries have no row.
                    channelAdapter.notifyItemInserted(channels.size() - 1);
                    noContentText.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }
    }

    /**
     * Only signed-in users with a non-empty email can like. The like document is keyed by user ID
     * and holds the time in milliseconds; toggleLike first learns whether it exists, so the same
     * tap adds or removes it.
     */
    private void addLike(String channelName) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            if (FirebaseAuth.getInstance().getCurrentUser().getEmail() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                Toast.makeText(getContext(), "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            Toast.makeText(getContext(), "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
            return;
        }

        final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> like = new HashMap<>();
        like.put(getResources().getString(R.string.time), new Date().getTime());
        //If the like exists, then it will be removed from DB

        firestore.collection(getString(R.string.Channels)).document(channelName).collection(getString(R.string.likes)).document(uid).get().addOnSuccessListener(snapshot -> toggleLike(uid, channelName, like, snapshot)).addOnFailureListener(this::onToggleLikeFailed);
    }

    /**
     * Loads the next 5 older comments after lastDocument for the open channel; it does nothing
     * until the first page has set the cursor.
     */
    private void loadMoreComments() {
        if (lastDocument == null || getContext() == null) {
            return;
        }

        // Must keep the same field and descending order as the first query in onChannelSelected,
        // or pages would not continue from lastDocument.
        chatQuery = firestore.collection(getString(R.string.Channels))
                .document(channelId).collection(getString(R.string.comments))
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .startAfter(lastDocument).limit(5);

        // Dropped if another channel, or a newer page from the same cursor, was asked for since.
        final Query page = chatQuery;
        chatQuery.get().addOnCompleteListener(task -> {
            if (page == chatQuery) {
                onChatLoaded(task);
            }
        });
    }

    //Retries loading channels after a failed fetch
    private void retryFetch(View view) {
        fetchChannels();
    }

    /**
     * Used when the storage permission is missing. If Android reports that a rationale should be
     * shown, an indefinite snackbar explains it and its OK button asks; otherwise a toast appears
     * and the permission is asked at once.
     */
    private void requestPermissionWithSnackbar(View view) {
        if (getActivity() != null && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final Snackbar snackbar = Snackbar.make(view, "Write permission is required to save image to gallery", Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(android.R.string.ok, view1 -> requestStoragePermission(view1));
            snackbar.show();
        } else {
            if (!isDetached() || getContext() != null)
                Toast.makeText(getContext(), "Permission Required!", Toast.LENGTH_SHORT).show();
            if (getActivity() != null)
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    /*
     * If the storage permission not granted then it will be requested
     * Otherwise proceed to capture the stream screenshot
     */
    private void saveImage(String channelName, boolean isWebView) {
        if (isRemoving() || isDetached() || getContext() == null) {
            return;
        }

        // Before API 23 storage permission is granted at install time, so the screenshot is taken
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                saveScreenshot(channelName, isWebView);
            } else {
                requestPermissionWithSnackbar(dragLayout);
            }
        } else {
            saveScreenshot(channelName, isWebView);
        }
    }

    /**
     * Switches the screen to one channel: clears the previous channel's chat state and listeners,
     * starts the stream, opens the panel, shows the passed-in counts until the listeners replace
     * them, and binds send and like actions to this channel. Then it requests the first chat page
     * and attaches the live chat listener. Calling it again for the same channel resets its chat.
     */
    @Override
    public void onChannelSelected(String channelName, String url, String viewCount, String commentCount, int index, boolean isResuming) {
        if (isRemoving() || isDetached() || getContext() == null) {
            return;
        }

        //Initialize global data
        selectedIndex = index;
        channelId = channelName;
        // Setting initialLoad before any query starts makes onChatChanged ignore ADDED events
        // until the first page in onChatPageLoaded has finished. Otherwise the listener's first
        // snapshot would add the same comments twice. That snapshot is skipped too, in case the
        // first page answers before it.
        initialLoad = true;
        liveChatStarted = false;

        // The adapter is detached before the list is cleared, and a new ChatAdapter bound to this
        // channel is set below.
        chatRecycler.setAdapter(null);
        chatMessages.clear();
        chatAdapter.notifyDataSetChanged();

        if (chatListener != null) {
            chatListener.remove();
        }

        // The old channel's count listeners go too, or they keep writing its counts here.
        if (viewsListener != null) {
            viewsListener.remove();
        }

        if (likesListener != null) {
            likesListener.remove();
        }

        if (commentsListener != null) {
            commentsListener.remove();
        }

        if (userLikeListener != null) {
            userLikeListener.remove();
        }

        // Clearing the cursor and query keeps older pages and late callbacks of the previous
        // channel out of this list.
        chatListener = null;
        lastDocument = null;
        chatQuery = null;

        //Needs to refresh the cycler to make chat data get updated each time user click a new channel
        chatAdapter = new ChatAdapter(getContext(), chatMessages, channelName, false);
        chatRecycler.setAdapter(chatAdapter);

        loadStream(url, isResuming);
        //Opens chat and stream panel from the bottom
        dragLayout.setVisibility(View.VISIBLE);
        animateView(dragLayout, Techniques.FlipInX);
        dragLayout.collapse();

        //This event listener calls a method when it arrives the top of the recycler view
        // It replaces the one added for the previous channel, which would load the same page again.
        chatRecycler.clearOnScrollListeners();
        // With the reversed layout, being unable to scroll up means the oldest loaded comment is
        // on screen, so older pages are fetched; this can fire many times in a row, and the query
        // guard in loadMoreComments keeps only the latest answer.
        chatRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!recyclerView.canScrollVertically(-1) && !isDetached()) {
                    loadMoreComments();
                }
            }
        });

        // Caller values are shown as given; the view and comment listeners below overwrite them
        // when they first answer.
        this.channelName.setText(channelName);
        this.viewCount.setText(viewCount);
        this.commentCount.setText(commentCount);

        noCommentText.setVisibility(View.VISIBLE);

        viewsListener = firestore.collection(getString(R.string.Channels)).document(channelName).addSnapshotListener(this::onViewsUpdate);

        likesListener = firestore.collection(getString(R.string.Channels)).document(channelName).collection(getString(R.string.likes)).addSnapshotListener(this::onLikesUpdate);

        commentsListener = firestore.collection(getString(R.string.Channels)).document(channelName).collection(getString(R.string.comments)).addSnapshotListener(this::onCommentsUpdate);

        //Updates the like icon's color if the user liked it
        if (FirebaseAuth.getInstance().getCurrentUser() != null && !FirebaseAuth.getInstance().getCurrentUser().getUid().isEmpty()) {
            userLikeListener = firestore.collection(getString(R.string.Channels))
                    .document(channelName)
                    .collection(getString(R.string.likes))
                    .document(FirebaseAuth.getInstance().getCurrentUser().getUid()).addSnapshotListener(this::onUserLikeUpdate);
        }

        //Send chat to the server
        sendButton.setOnClickListener(v -> postComment(channelName, v));

        //Add or remove like on the channel
        likeCount.setOnClickListener(v -> onLikeClicked(channelName, v));

        //Shows users who like the stream
        likeCount.setOnLongClickListener(view -> onLikeLongClick(channelName, view));

        // Newest 10 comments first, ordered by the time field that postComment writes.
        chatQuery = firestore.collection(getString(R.string.Channels)).document(channelName).collection(getString(R.string.comments))
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .limit(10);

        // The first page of 10 is requested before the live listener is attached. initialLoad and
        // liveChatStarted keep the two from adding the same comments twice.
        // A page that answers after another channel was opened belongs to that old channel.
        final Query firstPage = chatQuery;
        chatQuery.get().addOnCompleteListener(task -> {
            if (firstPage == chatQuery) {
                onChatPageLoaded(task);
            }
        });

        chatListener = firestore.collection(getString(R.string.Channels)).document(channelName).collection(getString(R.string.comments)).addSnapshotListener(this::onChatChanged);
    }

    /**
     * Each call makes a new Volley queue, empties its cache, and sends a request that is not
     * cached, so every fetch reaches the network. parseChannels or showError handles the answer on
     * the main thread.
     */
    void fetchChannels() {
        if (isRemoving() || isDetached() || getContext() == null) {
            return;
        }

        // The shared status text shows the fetching message until parseChannels or showError
        // replaces it.
        noContentText.setText(R.string.fetch);

        RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());

        Request<JSONArray> jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, CampaignModel.getCHANNELS(), null, this::parseChannels, this::showError);

        jsonArrayRequest.setShouldCache(false);

        queue.getCache().clear();
        queue.add(jsonArrayRequest);
    }

    /**
     * Inflates the layout, adds the keep-screen-on flag to the host window, wires both lists and
     * the WebView, picks an ad URL and starts the first channel fetch. The chat list uses a
     * reversed layout, so item 0, the newest comment, sits at the bottom.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_live_stream, container, false);

        if (getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        noContentText = view.findViewById(R.id.noContent);
        channelRecycler = view.findViewById(R.id.channelRecycler);
        channelAdapter = new ChannelAdapter(this, channels, getContext());
        channelLayoutManager = new LinearLayoutManager(getContext());
        channelRecycler.setLayoutManager(channelLayoutManager);
        channelRecycler.setAdapter(channelAdapter);
        channelRecycler.setHasFixedSize(true);

        // Gives the chat list an adapter before any channel is chosen; onChannelSelected replaces
        // it.
        chatAdapter = new ChatAdapter(getContext(), chatMessages, "", false);

        CookieHelper.clearWebViewCookies();
        CookieHelper.syncDefaultCookieHandler();

        dragLayout = view.findViewById(R.id.dragLayout);
        viewCount = view.findViewById(R.id.viewCount);
        likeCount = view.findViewById(R.id.likeCount);
        commentCount = view.findViewById(R.id.commentCount);
        shareText = view.findViewById(R.id.shareTxtView);
        playButton = view.findViewById(R.id.playBack);
        final AppCompatImageButton dropDown = view.findViewById(R.id.dropDown);
        final ImageButton minimizeBtn = view.findViewById(R.id.minimizeBtn);
        noCommentText = view.findViewById(R.id.noComment);

        chatRecycler = view.findViewById(R.id.liveChatRecycler);
        chatLayoutManager = new LinearLayoutManager(getContext());
        chatLayoutManager.setReverseLayout(true);
        chatRecycler.setAdapter(chatAdapter);
        chatRecycler.setLayoutManager(chatLayoutManager);

        webView = view.findViewById(R.id.webView);
        sendButton = view.findViewById(R.id.sendBtn);
        webRefresh = view.findViewById(R.id.webRefresh);
        playerView = view.findViewById(R.id.playerView);
        commentInput = view.findViewById(R.id.commentEditTxt);
        detailLayout = view.findViewById(R.id.linearDetail);
        channelName = view.findViewById(R.id.channelName);

        webView.setDrawingCacheEnabled(true);
        webView.buildDrawingCache();

        //Get width of stream panel to fit the same size of webview
        final ViewTreeObserver viewTreeObserver = this.dragLayout.getHeaderView().getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            // Runs once: on the first layout pass it removes itself and stores the header width.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    webWidth = dragLayout.getHeaderView().getWidth();
                }
            });
        }

        // Gives the like label its text before any channel is chosen.
        updateLikeCount(0);

        // Returning true from shouldOverrideUrlLoading means link navigations inside the page are
        // not followed, so the WebView stays on the loaded stream page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @SuppressWarnings("deprecated")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });

        // Alert, confirm and prompt dialogs from pages are cancelled and reported as handled, so
        // none appears. The video loading view is the fragment's root view, with a short toast.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public View getVideoLoadingProgressView() {
                Toast.makeText(getContext(), "Loading", Toast.LENGTH_SHORT).show();
                return view;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                result.cancel();
                return true;
            }
        });

        //Configure web view settings
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        // JavaScript and DOM storage are on, and with the user-gesture requirement off, page media
        // can start without a tap.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // From Lollipop on, third-party cookies are allowed per WebView; older versions only have
        // the global accept switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }

        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        // A fixed mobile browser user agent is sent instead of the WebView default.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Mobile Safari/537.36");

        channelName.setOnClickListener(this::toggleDetails);

        playButton.setOnClickListener(this::togglePlayback);

        // When ad fetching is on, one entry is picked at random from the configured JSON list and
        // its url kept for the full-screen player; a parse error is reported and leaves adUrl
        // unchanged.
        if (CampaignModel.isFetchAds()) {
            try {
                JSONArray adArray = new JSONArray(CampaignModel.getVastLinks());
                // An empty array leaves adUrl empty, as nextInt needs a bound above zero.
                if (adArray.length() > 0) {
                    JSONObject adObject = adArray.getJSONObject(new Random().nextInt(adArray.length()));
                    adUrl = adObject.getString("url");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        minimizeBtn.setOnClickListener(this::openFullScreen);

        dropDown.setOnClickListener(this::collapsePanel);

        // The first channel fetch runs each time the view is created.
        fetchChannels();

        return view;
    }

    /**
     * Destroys the WebView, detaches both adapters, releases the player, removes all five
     * Firestore listeners and ends the EventBus subscription made in onStart.
     */
    @Override
    public void onDetach() {
        //Releases resources
        if (webView != null) {
            webView.destroy();
        }

        if (channelRecycler != null) {
            channelRecycler.setAdapter(null);
        }

        if (channelLayoutManager != null) {
            // Makes the layout manager recycle its child views when the RecyclerView is detached
            // from the window.
            channelLayoutManager.setRecycleChildrenOnDetach(true);
        }

        if (streamPlayer != null) {
            streamPlayer.release();
        }

        if (viewsListener != null) {
            viewsListener.remove();
        }

        if (likesListener != null) {
            likesListener.remove();
        }

        if (commentsListener != null) {
            commentsListener.remove();
        }

        if (userLikeListener != null) {
            userLikeListener.remove();
        }

        if (chatListener != null) {
            chatListener.remove();
        }

        if (channelRecycler != null) {
            channelRecycler.setAdapter(null);
        }

        if (chatRecycler != null) {
            chatRecycler.setAdapter(null);
        }

        if (chatLayoutManager != null) {
            chatLayoutManager.setRecycleChildrenOnDetach(true);
        }

        //Unregister the event receiver when this fragment detached
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onDetach();
    }

    //Loads the channel selected through EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LastSelectedChannel event) {
        // Delivered on the main thread while registered, from onStart to onDetach. isResuming true
        // leaves an HLS stream paused, and both counts start at 0 until the listeners report.
        onChannelSelected(channels.get(event.index).getTitle(), channels.get(event.index).getUrl(), "0", "0", event.index, true);
    }

    @Override
    public void onPause() {
        // Pauses the WebView and the player without releasing either and shows the play icon;
        // onStop repeats the same steps.
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }

        //When user pause the stream from other apps it will be stopped
        if (getContext() == null || playerView == null) {
            return;
        }

        if (playerView != null) {
            if (playerView.getPlayer() != null) {
                playerView.getPlayer().setPlayWhenReady(false);
            }
            playButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_play));
            isPlaying = false;
        }
    }

    //Receives the result of permission grant when storage permission is asked
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        // Only request code 0, used by both storage requests, is handled. A grant shows the
        // success toast; anything else, including a cancelled request with empty arrays, shows the
        // failure toast. Nothing is saved here, so the user taps share again.
        switch (requestCode) {
            case 0:
                //If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    if (!isDetached() || getContext() != null)
                        Toast.makeText(getContext(), "Successful!"
                                + " You can now save chart as image.", Toast.LENGTH_SHORT).show();
                } else {
                    if (!isDetached() || getContext() != null)
                        Toast.makeText(getContext(), "Saving failed!", Toast.LENGTH_SHORT).show();
                }
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        // Resumes the player and WebView and shows the pause icon. It also makes the root view
        // focusable and focused so onBackKey, set as its key listener, receives the back key.
        super.onResume();

        if (streamPlayer != null) {
            streamPlayer.resume();
        }

        //When user resume the stream from other apps it will be restarted
        if (getContext() == null || playerView == null) {
            return;
        }

        if (webView != null) {
            webView.onResume();
        }

        if (playerView != null) {
            if (playerView.getPlayer() != null) {
                playerView.getPlayer().setPlayWhenReady(true);
            }
            playButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_pause));
            isPlaying = true;
        }

        if (getView() != null && getActivity() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(this::onBackKey);
        }
    }

    @Override
    public void onStart() {
        // isRegistered guards against registering twice when the fragment starts again; then the
        // player is started and the WebView resumed as in onResume.
        super.onStart();
        //Register an event receiver when this fragment starts
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (streamPlayer != null) {
            streamPlayer.start();
        }

        if (webView != null) {
            webView.onResume();
        }

        //When user resume the stream from other apps it will be restarted
        if (getContext() == null || playerView == null) {
            return;
        }

        if (playerView != null) {
            if (playerView.getPlayer() != null) {
                playerView.getPlayer().setPlayWhenReady(true);
            }
            playButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_pause));
            isPlaying = true;
        }
    }

    @Override
    public void onStop() {
        // Mirror of onStart for playback: the WebView is paused and the player paused with the
        // play icon shown. The EventBus registration stays until onDetach.
        super.onStop();

        //When user pause the stream from other apps it will be stopped
        if (getContext() == null || playerView == null) {
            return;
        }

        if (webView != null) {
            webView.onPause();
        }

        if (playerView != null) {
            if (playerView.getPlayer() != null) {
                playerView.getPlayer().setPlayWhenReady(false);
            }
            playButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_play));
            isPlaying = false;
        }
    }
}
