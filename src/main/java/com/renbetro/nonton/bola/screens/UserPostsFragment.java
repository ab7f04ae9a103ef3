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
import androidx.fragment.app.c_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c.d.a.e.k.l;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.b0;
import com.google.firebase.firestore.i_2;
import com.google.firebase.firestore.n;
import com.google.firebase.firestore.t;
import com.google.firebase.firestore.z;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.adapters.PostAdapter3;
import com.renbetro.nonton.bola.models.Post;

import java.util.ArrayList;
import java.util.List;

/**
 * Same paging and live-listener scheme as PostListFragment, limited to posts whose uid field
 * equals userId. The adapter is built with both flags true.
 */
public class UserPostsFragment extends c_2 {

    private final FirebaseFirestore firestore = FirebaseFirestore.g();
    private final List<Post> posts = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private PostAdapter3 adapter;
    private t listenerRegistration;
    private z query;
    private i_2 lastDocument;
    private AppCompatTextView emptyView;
    private boolean firstLoad = true;
    /**
     * Read from the arguments in onCreateView. It is used as the uid filter in all three queries.
     */
    private String userId;


    private void appendUserPosts(@NonNull l task) {
        if (task.t()) {
            if (task.p() != null && !((b0) task.p()).isEmpty()) {
                lastDocument = (i_2) ((b0) task.p()).g().get(((b0) task.p()).size() - 1);
                for (i_2 document : ((b0) task.p())) {
                    Post post = document.r(Post.class);
                    if (post == null)
                        continue;
                    post.withId(document.l());
                    posts.add(post);

                    adapter.j(posts.size() + 1);

                    String source = document.n().a() ? "Local" : "Server";
                    Log.i("Profile", "Data fetched from " + source + "\n" + document.i());
                }
            }
        } else if (!isDetached() && getContext() != null) {
            Toast.makeText(getContext(), "Error: " + task.o().getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void replaceUserPosts(@NonNull l task) {
        if (task.t()) {
            if (task.p() != null && !((b0) task.p()).isEmpty()) {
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
                    Log.i("Profile", "Data fetched from " + source + "\n" + document.i());
                    if (i == ((b0) task.p()).size() - 1) {
                        firstLoad = false;
                    }
                    i++;
                }
                emptyView.setVisibility(View.GONE);
            } else {
                firstLoad = false;
            }
        }
    }

    private void onUserPostsChanged(@Nullable b0 snapshots, @Nullable n e) {
        n firestoreException = e;
        if (firestoreException != null) {
            Log.w("Profile", "ERROR : ", firestoreException);
        }

        if (snapshots != null) {
            for (com.google.firebase.firestore.c_2 dc : snapshots.d()) {
                switch (dc.c()) {
                    case ADDED:
                        // Additions are skipped until the first page is handled, because the
                        // listener's first snapshot reports existing posts as ADDED.
                        if (!firstLoad && !snapshots.h().a()) {
                            Post post = dc.b().r(Post.class);
                            post.withId(dc.b().l());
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
                            // Matched by document ID. Only posts already paged in are updated.
                            if (dc.b().l().equals(posts.get(i).DocumentID)) {
                                Post post = dc.b().r(Post.class);
                                post.withId(dc.b().l());
                                posts.set(i, post);

                                adapter.i(i + 1);

                                Log.i("Profile", "Updated Post: " + posts.get(i).getDescription());
                                break;
                            }
                        }
                        break;
                    case REMOVED:
                        for (int i = 0; i < posts.size(); i++) {
                            // Removal applies only if the post is in the loaded list.
                            if (dc.b().l().equals(posts.get(i).DocumentID)) {
                                Log.i("Profile", "Removed Post: " + posts.get(i).getDescription());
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
            // Back first scrolls the list to the top. Only at the top does it call f().
            if (recyclerView.canScrollVertically(-1)) {
                recyclerView.n1(0);
            } else {
                f();
            }
            return true;
        }
        return false;
    }

    private void loadNextPage() {
        if (lastDocument == null || getContext() == null) {
            return;
        }
        // Must keep the same uid filter, ordering and page size as the first query, with
        // lastDocument added. Otherwise the pages no longer continue one sequence.
        query = firestore
                .a(getResources().getString(R.string.posts))
                .z(getString(R.string.uid), userId)
                .r(getResources().getString(R.string.time), z.b_2.DESCENDING)
                .t(lastDocument)
                .o(5);

        query.g().c(task -> appendUserPosts(task));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.user_post_list_layout, container, false);
        if (getArguments() == null) {
            f();
        }

        // The argument key is the string resource uid, the same value used as the field name in
        // the queries. Callers must store the user ID under that key.
        userId = getArguments().getString(getString(R.string.uid));
        recyclerView = rootView.findViewById(R.id.genericRecycler);
        emptyView = rootView.findViewById(R.id.noContent);

        recyclerView.j(new RecyclerView.t() {
            @Override
            public void b(RecyclerView recyclerView, int dx, int dy) {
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
        recyclerView.getRecycledViewPool().k(1, 5);

        query = firestore
                .a(getResources().getString(R.string.posts))
                .z(getString(R.string.uid), userId)
                .r(getResources().getString(R.string.time), z.b_2.DESCENDING)
                .o(5);

        query.g().c(task -> replaceUserPosts(task));

        // Filtered on the same uid as the paged queries, so only this user's posts reach
        // onUserPostsChanged. It has no ordering or limit.
        listenerRegistration = firestore
                .a(getResources().getString(R.string.posts))
                .z(getString(R.string.uid), userId)
                .a((snapshot, e) -> onUserPostsChanged(snapshot, e));
        return rootView;
    }

    @Override
    public void onDetach() {
        if (listenerRegistration != null) {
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

    @Override
    public void onStart() {
        super.onStart();
        if (i() != null && i().getWindow() != null) {
            // Touching outside the dialog does not close it.
            i().setCanceledOnTouchOutside(false);
            // -1 is MATCH_PARENT, so the window fills the screen in both directions.
            i().getWindow().setLayout(-1, -1);
            i().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.light_dark)));
        }
    }

}
