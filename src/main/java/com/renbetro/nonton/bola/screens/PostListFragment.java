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

import c.d.a.e.k.l;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.b0;
import com.google.firebase.firestore.c_2;
import com.google.firebase.firestore.i_2;
import com.google.firebase.firestore.n;
import com.google.firebase.firestore.t;
import com.google.firebase.firestore.z;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.adapters.PostAdapter3;
import com.renbetro.nonton.bola.models.Post;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Feed of all posts, read five at a time, newest first by the time field. A separate live listener
 * on the whole collection applies additions, edits and removals to the loaded list.
 */
public class PostListFragment extends Fragment {

    private final FirebaseFirestore firestore = FirebaseFirestore.g();
    private final List<Post> posts = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private PostAdapter3 adapter;
    private t listenerRegistration;
    private z query;
    /**
     * Last document of the most recent page. It stays null until a non-empty page arrives, and
     * loadNextPage does nothing while it is null.
     */
    private i_2 lastDocument;
    private AppCompatTextView emptyView;

    /**
     * True until the first page has been handled. A Firestore listener first reports every
     * existing document as ADDED, and skipping additions while this is true keeps those from being
     * added on top of the first page.
     */
    private boolean firstLoad = true;

    private void appendPosts(@NonNull l task) {
        if (task.t()) {
            if (task.p() != null && !((b0) task.p()).isEmpty()) {
                // The cursor moves to the page's last document before the loop, so it advances
                // even when some documents do not map to a Post.
                lastDocument = (i_2) ((b0) task.p()).g().get(((b0) task.p()).size() - 1);
                for (i_2 document : ((b0) task.p())) {
                    Post post = document.r(Post.class);
                    if (post == null)
                        continue;
                    post.withId(document.l());
                    posts.add(post);

                    adapter.j(posts.size() + 1);

                    String source = document.n().a() ? "Local" : "Server";
                    Log.i("Social", "Data fetched from " + source + "\n" + document.i());
                }
            }
        } else if (!isDetached() && getContext() != null) {
            Toast.makeText(getContext(), "Error: " + task.o().getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void replacePosts(@NonNull l task) {
        if (task.t()) {
            if (task.p() != null && !((b0) task.p()).isEmpty()) {
                // Only the first load clears the list and sets the cursor.
                if (firstLoad) {
                    posts.clear();
                    lastDocument = (i_2) ((b0) task.p()).g().get(((b0) task.p()).size() - 1);
                }
                int i = 0;
                for (i_2 document : ((b0) task.p())) {
                    Post post = document.r(Post.class);
                    if (post == null)
                        continue;
                    post.withId(document.l());
                    posts.add(post);

                    adapter.j(posts.size() + 1);

                    String source = document.n().a() ? "Local" : "Server";
                    Log.i("Social", "Data fetched from " + source + "\n" + document.i());
                    if (i == ((b0) task.p()).size() - 1) {
                        firstLoad = false;
                    }
                    i++;
                }
                emptyView.setVisibility(View.GONE);
            } else {
                // An empty first result still ends the first load, so later additions reported by
                // the listener are inserted.
                firstLoad = false;
            }
        }
    }

    private void onPostsChanged(@Nullable b0 snapshots, @Nullable n e) {
        n firestoreException = e;
        if (firestoreException != null) {
            Log.w("Social", "ERROR : ", firestoreException);
        }

        if (snapshots != null) {
            for (c_2 dc : snapshots.d()) {
                switch (dc.c()) {
                    case ADDED:
                        // Only insert additions once the first page has loaded
                        if (!firstLoad && !snapshots.h().a()) {
                            Post post = dc.b().r(Post.class);
                            post.withId(dc.b().l());
                            // Inserted at index 0 to keep newest-first order.
                            posts.add(0, post);

                            adapter.j(1);
                            adapter.k(1, posts.size() + 1);
                            if (emptyView.getVisibility() == View.VISIBLE) {
                                emptyView.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case MODIFIED:
                        for (int i = 0; i < posts.size(); i++) {
                            // Matched by document ID, and only the first match is replaced.
                            // Changes to posts not yet paged in are dropped.
                            if (dc.b().l().equals(posts.get(i).DocumentID)) {
                                Post post = dc.b().r(Post.class);
                                post.withId(dc.b().l());
                                posts.set(i, post);

                                adapter.i(i + 1);

                                Log.i("Social", "Updated Post: " + posts.get(i).getDescription());
                                break;
                            }
                        }
                        break;
                    case REMOVED:
                        for (int i = 0; i < posts.size(); i++) {
                            if (dc.b().l().equals(posts.get(i).DocumentID)) {
                                Log.i("Social", "Removed Post: " + posts.get(i).getDescription());
                                // Nothing happens if the removed document was never loaded.
                                posts.remove(i);

                                adapter.l(i + 1);
                                adapter.k(i + 1, posts.size());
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
            // Back first returns the list to the top. The activity's back runs only when the list
            // is already at the top.
            if (recyclerView.canScrollVertically(-1)) {
                recyclerView.n1(0);
            } else {
                Objects.requireNonNull(getActivity()).onBackPressed();
            }
            return true;
        }
        return false;
    }

    private void loadNextPage() {
        // With no cursor no page has loaded yet. Without a context the string resources cannot be
        // read.
        if (lastDocument == null || getContext() == null) {
            return;
        }
        // Same collection, ordering and page size as the first query in onCreateView, plus
        // lastDocument. Changing one query without the other breaks the continuation of pages.
        query = firestore.a(getResources().getString(R.string.posts))
                .r(getResources().getString(R.string.time), z.b_2.DESCENDING)
                .t(lastDocument)
                .o(5);

        query.g().c(task -> appendPosts(task));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.generic_list_layout, container, false);
        recyclerView = rootView.findViewById(R.id.genericRecycler);
        emptyView = rootView.findViewById(R.id.noContent);

        recyclerView.j(new RecyclerView.t() {
            @Override
            public void b(RecyclerView recyclerView, int dx, int dy) {
                // The list cannot scroll further down, so the bottom is reached and the next page
                // is requested.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!isDetached() && getContext()!= null) {
                        loadNextPage();
                    }
                }
            }
        });

        String uid = FirebaseAuth.getInstance().h() == null ? null : FirebaseAuth.getInstance().h().i0();
        adapter = new PostAdapter3(getContext(), posts, false, false, uid);
        layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.setHasFixedSize(true);

        recyclerView.setItemViewCacheSize(5);
        recyclerView.getRecycledViewPool().k(1,5);

        query = firestore.a(getResources().getString(R.string.posts))
                .r(getResources().getString(R.string.time), z.b_2.DESCENDING)
                .o(5);

        query.g().c(task -> replacePosts(task));

        // Watches the whole collection with no ordering or limit, apart from the paged queries.
        listenerRegistration = firestore.a(getResources().getString(R.string.posts))
                .a((snapshot, e) -> onPostsChanged(snapshot, e));
        return rootView;
    }

    @Override
    public void onDetach() {
        if (listenerRegistration != null) {
            // Stops listener callbacks from touching this fragment's list and views after detach.
            listenerRegistration.remove();
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        if (layoutManager != null) {
            layoutManager.D2(true);
        }

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((view, keyCode, event) -> handleBackKey(view, keyCode, event));
    }

}
