/*
 * Shows a feed of posts from Firestore, newest first by the time field, five at a time, and keeps
 * it current with a live listener. onCreateView resets the list, asks for the first page, which
 * replacePosts handles, and registers a listener on the collection, whose changes go to
 * onPostsChanged. Reaching the bottom of the list calls loadNextPage, which asks for the five
 * posts after lastDocument, and appendPosts adds them. The posts list is shared with the adapter.
 * The flags firstLoad, firstSnapshot and loadingNextPage order these callbacks so that the same
 * posts are not added twice.
 */
package com.renbetro.nonton.bola.screens;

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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.adapters.PostAdapter3;
import com.renbetro.nonton.bola.models.Post;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PostListFragment extends Fragment {

    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Backs the adapter, so each change here is followed by a notify call. Adapter positions run
     * one ahead of list indices, as the i + 1 positions below show.
     */
    private final List<Post> posts = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private PostAdapter3 adapter;
    private ListenerRegistration listenerRegistration;
    /**
     * Holds whichever query was built last, either the first page or a next page.
     */
    private Query query;
    /**
     * Paging cursor: the last document of the latest page that had results. It stays null until
     * such a page arrives, and until then loadNextPage does nothing.
     */
    private DocumentSnapshot lastDocument;
    private AppCompatTextView emptyView;

    /**
     * True until the first page result is handled. Listener additions are ignored while it is set.
     */
    private boolean firstLoad = true;
    /**
     * True until the live listener's first snapshot has been handled. That snapshot reports every
     * stored document as ADDED, also when it comes after the first page, and the pages bring those.
     */
    private boolean firstSnapshot;
    /**
     * True while a next page query is running, so scroll callbacks meanwhile start no second one
     * after the same cursor.
     */
    private boolean loadingNextPage;

    /**
     * Handles a next page result. The flag is cleared first, so that after a failure or an empty
     * page the next scroll to the bottom can ask again.
     */
    private void appendPosts(@NonNull Task<QuerySnapshot> task) {
        loadingNextPage = false;
        if (task.isSuccessful()) {
            if (task.getResult() != null && !task.getResult().isEmpty()) {
                // An empty page leaves the cursor as it was, so a later attempt repeats the same
                // query.
                lastDocument = task.getResult().getDocuments().get(task.getResult().size() - 1);
                for (DocumentSnapshot document : task.getResult()) {
                    Post post = document.toObject(Post.class);
                    if (post == null)
                        continue;
                    post.withId(document.getId());
                    posts.add(post);

                    // The post at index size - 1 sits at adapter position size; for example, a
                    // sixth post at index 5 is inserted at position 6.
                    adapter.notifyItemInserted(posts.size());

                    String source = document.getMetadata().hasPendingWrites() ? "Local" : "Server";
                    Log.i("Social", "Data fetched from " + source + "\n" + document.getData());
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
    private void replacePosts(@NonNull Task<QuerySnapshot> task) {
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
                    Log.i("Social", "Data fetched from " + source + "\n" + document.getData());
                    // For a page of five with none skipped, firstLoad goes false at i == 4, after
                    // all five posts are in the list.
                    if (i == task.getResult().size() - 1) {
                        firstLoad = false;
                    }
                    i++;
                }
                emptyView.setVisibility(View.GONE);
            } else {
                // An empty first page also ends the first load, so live additions can fill the
                // list. The empty view is left as it is.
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
     * A listener error is only logged, and a snapshot that arrives with it is still applied.
     */
    private void onPostsChanged(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
        if (e != null) {
            Log.w("Social", "ERROR : ", e);
        }

        if (snapshots != null) {
            // The flag is read once before the loop, so every change in the first snapshot gets
            // the same decision.
            boolean initial = firstSnapshot;
            firstSnapshot = false;
            for (DocumentChange dc : snapshots.getDocumentChanges()) {
                switch (dc.getType()) {
                    case ADDED:
                        // Only insert additions once the first page has loaded
                        // and none from the listener's first snapshot, which the pages bring.
                        if (!firstLoad && !initial && !snapshots.getMetadata().hasPendingWrites()) {
                            Post post = dc.getDocument().toObject(Post.class);
                            post.withId(dc.getDocument().getId());
                            // New posts go to the front because the feed is ordered newest first.
                            posts.add(0, post);

                            adapter.notifyItemInserted(1);
                            adapter.notifyItemRangeChanged(1, posts.size() + 1);
                            if (emptyView.getVisibility() == View.VISIBLE) {
                                emptyView.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case MODIFIED:
                        // Posts are matched by document ID with a linear search. A change to a
                        // post that is not loaded yet matches nothing and is ignored.
                        for (int i = 0; i < posts.size(); i++) {
                            if (dc.getDocument().getId().equals(posts.get(i).DocumentID)) {
                                Post post = dc.getDocument().toObject(Post.class);
                                post.withId(dc.getDocument().getId());
                                posts.set(i, post);

                                adapter.notifyItemChanged(i + 1);

                                Log.i("Social", "Updated Post: " + posts.get(i).getDescription());
                                break;
                            }
                        }
                        break;
                    case REMOVED:
                        for (int i = 0; i < posts.size(); i++) {
                            if (dc.getDocument().getId().equals(posts.get(i).DocumentID)) {
                                Log.i("Social", "Removed Post: " + posts.get(i).getDescription());
                                // The removal and the notify calls use the same index, and the
                                // break stops the loop at the first match, before the indices it
                                // would walk have shifted.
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
            // When the list is scrolled down, back scrolls it to the top. Only at the top does it
            // go to the activity.
            if (recyclerView.canScrollVertically(-1)) {
                recyclerView.smoothScrollToPosition(0);
            } else {
                Objects.requireNonNull(getActivity()).onBackPressed();
            }
            return true;
        }
        return false;
    }

    private void loadNextPage() {
        // Nothing is asked when there is no cursor yet, no context for the resources, or a page
        // already in flight.
        if (lastDocument == null || getContext() == null || loadingNextPage) {
            return;
        }
        loadingNextPage = true;
        // Uses the same collection, order and size as the first page, started after the cursor, so
        // the pages follow on without overlap.
        query = firestore.collection(getResources().getString(R.string.posts))
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .startAfter(lastDocument)
                .limit(5);

        query.get().addOnCompleteListener(task -> appendPosts(task));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.generic_list_layout, container, false);
        recyclerView = rootView.findViewById(R.id.genericRecycler);
        emptyView = rootView.findViewById(R.id.noContent);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false once the bottom is reached. This check runs on
                // many scroll events, and loadNextPage's flag keeps it to one query at a time.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!isDetached() && getContext()!= null) {
                        loadNextPage();
                    }
                }
            }
        });

        // A recreated view loads the first page again, so it starts from an empty list as the
        // first view did.
        posts.clear();
        firstLoad = true;
        lastDocument = null;
        // uid is null when nobody is signed in.
        String uid = FirebaseAuth.getInstance().getCurrentUser() == null ? null : FirebaseAuth.getInstance().getCurrentUser().getUid();
        adapter = new PostAdapter3(getContext(), posts, false, false, uid);
        layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.setHasFixedSize(true);

        recyclerView.setItemViewCacheSize(5);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1,5);

        // The first page: the five newest posts by the time field.
        query = firestore.collection(getResources().getString(R.string.posts))
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .limit(5);

        query.get().addOnCompleteListener(task -> replacePosts(task));

        // The listener of an earlier view of this fragment goes first.
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }
        // Set before registering, so the listener's first snapshot is recognised as such.
        firstSnapshot = true;
        // The listener covers the whole collection with no order or limit. It therefore reports
        // changes to any post, whether it is loaded or not.
        listenerRegistration = firestore.collection(getResources().getString(R.string.posts))
                .addSnapshotListener((snapshot, e) -> onPostsChanged(snapshot, e));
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
        // The root view receives keys only while it holds focus, so it is made focusable in touch
        // mode and asked for focus before the key listener is set.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((view, keyCode, event) -> handleBackKey(view, keyCode, event));
    }

}
