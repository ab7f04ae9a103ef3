/*
 * Shows, in a full-screen dialog, the posts whose uid field equals the user ID passed in the
 * arguments, newest first by time, five at a time, and keeps them current with a live listener.
 * onCreateView reads that ID, asks for the first page, which replaceUserPosts handles, and
 * registers a listener on the same filter, whose changes go to onUserPostsChanged. Reaching the
 * bottom of the list calls loadNextPage, which asks for the next five after lastDocument, and
 * appendUserPosts adds them. The posts list is shared with the adapter. The flags firstLoad,
 * firstSnapshot and loadingNextPage order the callbacks so that no post is added twice.
 */
package com.renbetro.nonton.bola.screens;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.adapters.PostAdapter3;
import com.renbetro.nonton.bola.models.Post;

import java.util.ArrayList;
import java.util.List;

public class UserPostsFragment extends DialogFragment {

    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Backs the adapter, so each change is followed by a notify call. Adapter positions run one
     * ahead of list indices, as the i + 1 positions below show.
     */
    private final List<Post> posts = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private PostAdapter3 adapter;
    private ListenerRegistration listenerRegistration;
    private Query query;
    /**
     * Paging cursor: the last document of the latest page with results. While it is null,
     * loadNextPage asks for nothing.
     */
    private DocumentSnapshot lastDocument;
    private AppCompatTextView emptyView;
    /**
     * True until the first page result is handled. Listener additions are ignored while it is set.
     */
    private boolean firstLoad = true;
    /**
     * True until the live listener's first snapshot has been handled. That snapshot reports every
     * stored post as ADDED, also when it comes after the first page, and the pages bring those.
     */
    private boolean firstSnapshot;
    /**
     * True while a next page query is running, so scroll callbacks meanwhile start no second one
     * after the same cursor.
     */
    private boolean loadingNextPage;
    /**
     * The user whose posts are listed, read from the arguments. Every query and the listener
     * filter on it.
     */
    private String userId;


    /**
     * Handles a next page result. The flag is cleared before anything else, so after a failed or
     * empty page a later scroll to the bottom can try again.
     */
    private void appendUserPosts(@NonNull Task<QuerySnapshot> task) {
        loadingNextPage = false;
        if (task.isSuccessful()) {
            if (task.getResult() != null && !task.getResult().isEmpty()) {
                // An empty page keeps the old cursor, so the next attempt repeats the same query.
                lastDocument = task.getResult().getDocuments().get(task.getResult().size() - 1);
                for (DocumentSnapshot document : task.getResult()) {
                    Post post = document.toObject(Post.class);
                    if (post == null)
                        continue;
                    post.withId(document.getId());
                    posts.add(post);

                    // The post just added at index size - 1 appears at adapter position size; for
                    // example, the sixth post, at index 5, goes to position 6.
                    adapter.notifyItemInserted(posts.size());

                    String source = document.getMetadata().hasPendingWrites() ? "Local" : "Server";
                    Log.i("Profile", "Data fetched from " + source + "\n" + document.getData());
                }
            }
        } else if (!isDetached() && getContext() != null) {
            Toast.makeText(getContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the first page result. Only while firstLoad is set does it clear the list and take
     * the page's last document as the cursor.
     */
    private void replaceUserPosts(@NonNull Task<QuerySnapshot> task) {
        if (task.isSuccessful()) {
            if (task.getResult() != null && !task.getResult().isEmpty()) {
                if (firstLoad) {
                    posts.clear();
                    lastDocument = task.getResult().getDocuments().get(task.getResult().size() - 1);
                }
                int i = 0;
                for (DocumentSnapshot document : task.getResult()) {
                    Post post = document.toObject(Post.class);
                    if (post == null)
                        continue;
                    post.withId(document.getId());
                    posts.add(post);

                    adapter.notifyItemInserted(posts.size());

                    String source = document.getMetadata().hasPendingWrites() ? "Local" : "Server";
                    Log.i("Profile", "Data fetched from " + source + "\n" + document.getData());
                    // With five documents and none skipped, firstLoad goes false at i == 4, once
                    // the whole page is in the list.
                    if (i == task.getResult().size() - 1) {
                        firstLoad = false;
                    }
                    i++;
                }
                emptyView.setVisibility(View.GONE);
            } else {
                // An empty first page ends the first load too, so posts arriving through the
                // listener can be shown.
                firstLoad = false;
            }
        } else {
            // A failed first page ends the first load as well, and its error is shown.
            firstLoad = false;
            if (!isDetached() && getContext() != null) {
                Toast.makeText(getContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A listener error is logged only, and any snapshot passed with it is still applied.
     */
    private void onUserPostsChanged(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
        if (e != null) {
            Log.w("Profile", "ERROR : ", e);
        }

        if (snapshots != null) {
            // Read once before the loop, so each change in the first snapshot is treated alike.
            boolean initial = firstSnapshot;
            firstSnapshot = false;
            for (com.google.firebase.firestore.DocumentChange dc : snapshots.getDocumentChanges()) {
                switch (dc.getType()) {
                    case ADDED:
                        // Additions are skipped until the first page is handled, because the
                        // listener's first snapshot reports existing posts as ADDED. That
                        // snapshot is skipped also when it comes after the first page.
                        if (!firstLoad && !initial && !snapshots.getMetadata().hasPendingWrites()) {
                            Post post = dc.getDocument().toObject(Post.class);
                            post.withId(dc.getDocument().getId());
                            // A new post goes to the front, matching the newest-first order of the
                            // pages.
                            posts.add(0, post);

                            adapter.notifyItemInserted(1);
                            adapter.notifyItemRangeChanged(1, posts.size() + 1);
                            if (emptyView.getVisibility() == View.VISIBLE) {
                                emptyView.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case MODIFIED:
                        // The changed post is found by document ID with a linear search. If it is
                        // not loaded yet, the change is ignored.
                        for (int i = 0; i < posts.size(); i++) {
                            if (dc.getDocument().getId().equals(posts.get(i).DocumentID)) {
                                Post post = dc.getDocument().toObject(Post.class);
                                post.withId(dc.getDocument().getId());
                                posts.set(i, post);

                                adapter.notifyItemChanged(i + 1);

                                Log.i("Profile", "Updated Post: " + posts.get(i).getDescription());
                                break;
                            }
                        }
                        break;
                    case REMOVED:
                        for (int i = 0; i < posts.size(); i++) {
                            if (dc.getDocument().getId().equals(posts.get(i).DocumentID)) {
                                Log.i("Profile", "Removed Post: " + posts.get(i).getDescription());
                                // The list removal and the notify calls share the index, and the
                                // break ends the search at the first match.
                                posts.remove(i);
                                adapter.notifyItemRemoved(i + 1);

                                adapter.notifyItemRangeChanged(i + 1, posts.size());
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

    private boolean handleBackKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first scrolls the list to the top. Only at the top does it close the dialog.
            if (recyclerView.canScrollVertically(-1)) {
                recyclerView.smoothScrollToPosition(0);
            } else {
                dismiss();
            }
            return true;
        }
        return false;
    }

    private void loadNextPage() {
        // Nothing is asked without a cursor, without a context for the resources, or while a page
        // is already loading.
        if (lastDocument == null || getContext() == null || loadingNextPage) {
            return;
        }
        loadingNextPage = true;
        // Same filter, order and size as the first page, started after the cursor, so the pages
        // follow on without overlap.
        query = firestore
                .collection(getResources().getString(R.string.posts))
                .whereEqualTo(getString(R.string.uid), userId)
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .startAfter(lastDocument)
                .limit(5);

        query.get().addOnCompleteListener(task -> appendUserPosts(task));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.user_post_list_layout, container, false);
        // Without arguments there is no user to list, so the dialog closes and no view is
        // returned.
        if (getArguments() == null) {
            dismiss();
            return null;
        }

        // The argument key is the same uid string that names the field the queries filter on.
        userId = getArguments().getString(getString(R.string.uid));
        recyclerView = rootView.findViewById(R.id.genericRecycler);
        emptyView = rootView.findViewById(R.id.noContent);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) turns false at the bottom. This runs on many scroll
                // events, and loadNextPage's flag allows only one query at a time.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!isDetached() && getContext() != null) {
                        loadNextPage();
                    }
                }
            }
        });

        adapter = new PostAdapter3(getContext(), posts, true, true, userId);
        layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.setHasFixedSize(true);

        recyclerView.setItemViewCacheSize(5);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 5);

        // The first page: this user's five newest posts by the time field.
        query = firestore
                .collection(getResources().getString(R.string.posts))
                .whereEqualTo(getString(R.string.uid), userId)
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .limit(5);

        query.get().addOnCompleteListener(task -> replaceUserPosts(task));

        // Set before registering, so the listener's first snapshot is recognised as such.
        firstSnapshot = true;
        // The listener has the same user filter but no order or limit, so it reports changes to
        // any of this user's posts.
        listenerRegistration = firestore
                .collection(getResources().getString(R.string.posts))
                .whereEqualTo(getString(R.string.uid), userId)
                .addSnapshotListener((snapshot, e) -> onUserPostsChanged(snapshot, e));
        return rootView;
    }

    @Override
    public void onDetach() {
        // When the fragment leaves its activity, the live listener is stopped and the adapter is
        // taken off the list.
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        if (layoutManager != null) {
            layoutManager.setRecycleChildrenOnDetach(true);
        }

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }
        // Keys reach the root view only while it holds focus, so it is made focusable in touch
        // mode and asked for focus before the listener is set.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((view, keyCode, event) -> handleBackKey(view, keyCode, event));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // A tap outside the window does not close the dialog, so it closes by back at the top
            // of the list or by the missing-arguments case.
            getDialog().setCanceledOnTouchOutside(false);
            // The window fills the screen in both directions.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.light_dark)));
        }
    }

}
