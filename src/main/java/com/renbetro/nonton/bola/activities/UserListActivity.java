/*
 * Lists the reactions stored in the Firestore collection named by the itemId extra, newest first
 * by the time field, five at a time. A one-shot query fills the first page and records its last
 * document as a cursor; reaching the bottom of the list fetches the next five after that cursor. A
 * live snapshot listener on the same collection puts newly added documents at the top and drops
 * removed ones. The reactions list is shared with the adapter, and the firstPage and listening
 * flags keep documents already loaded by pages from being added twice.
 */
package com.renbetro.nonton.bola.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.adapters.ReactionUsersAdapter;
import com.renbetro.nonton.bola.models.Reaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UserListActivity extends AppCompatActivity {

    /**
     * Removed in onDestroy so the listener stops calling back into the destroyed activity.
     */
    private ListenerRegistration listenerRegistration;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Backing list handed to the adapter; each change here is followed by a notify call.
     */
    private final List<Reaction> reactions = new ArrayList<>();
    /**
     * While true, the listener's additions are ignored and a page result clears the list first.
     */
    private boolean firstPage = true;
    // False until the live listener's first snapshot, whose documents the pages load, has passed.
    private boolean listening;
    // True while a following page is being fetched, so further scroll events do not ask again.
    private boolean loadingNext;
    /**
     * Paging cursor: the last document of the latest non-empty page. It stays null until the first
     * page succeeds, which keeps loadNextPage idle.
     */
    private QueryDocumentSnapshot lastSnapshot;
    private AppCompatTextView emptyView;
    private String itemId;
    private ReactionUsersAdapter adapter;
    private Query query;

    /**
     * The flag is cleared first so a failed or empty fetch still lets the next scroll try again;
     * an empty page leaves the cursor in place, so the same query repeats.
     */
    private void onNextPageLoaded(Task<QuerySnapshot> task) {
        loadingNext = false;
        if (task.isSuccessful()) {
            if (task.getResult() != null && !task.getResult().isEmpty()) {

                // The cursor moves to this page's last document; after times 10 to 6 and then 5 to
                // 1 it points at 1.
                lastSnapshot = (QueryDocumentSnapshot) task.getResult().getDocuments().get(task.getResult().size() - 1);
                for (QueryDocumentSnapshot snapshot : task.getResult()) {
                    Reaction reaction = snapshot.toObject(Reaction.class);
                    // Documents that do not map to a Reaction are skipped.
                    if (reaction == null) continue;
                    reaction.withId(snapshot.getId());
                    reactions.add(reaction);

                    adapter.notifyItemInserted(reactions.size() + 1);
                    Log.i("React", "Data fetched from " + (snapshot.getMetadata().hasPendingWrites() ? "Local" : "Server")
                            + "\n" + snapshot.getData());
                }
            }
        } else {
            if (isDestroyed()) return;
            Toast
                    .makeText(UserListActivity.this, "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A non-empty result replaces the list, sets the cursor and hides the empty view; an empty or
     * failed result only ends the first-page phase.
     */
    private void onPageLoaded(Task<QuerySnapshot> task) {
        if (task.isSuccessful()) {
            if (task.getResult() != null && !task.getResult().isEmpty()) {
                if (firstPage) {
                    reactions.clear();
                    lastSnapshot = (QueryDocumentSnapshot) task.getResult().getDocuments().get(task.getResult().size() - 1);
                }
                int index = 0;
                for (QueryDocumentSnapshot snapshot : task.getResult()) {
                    Reaction reaction = snapshot.toObject(Reaction.class);
                    if (reaction == null) continue;
                    reaction.withId(snapshot.getId());
                    reactions.add(reaction);

                    adapter.notifyItemInserted(reactions.size() + 1);
                    Log.i("React", "Data fetched from " + (snapshot.getMetadata().hasPendingWrites() ? "Local" : "Server")
                            + "\n" + snapshot.getData());

                    //The first page is done once its last document is added
                    if (index++ == task.getResult().size() - 1)
                        firstPage = false;
                }
                emptyView.setVisibility(View.GONE);
            } else firstPage = false;
        } else if (!isDestroyed()) {
            // A failed first page also ends it, so later additions from the listener are shown.
            firstPage = false;
            Toast
                    .makeText(UserListActivity.this, "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An error is only logged; a null snapshot then ends the call, and listening stays false until
     * a snapshot has been processed.
     */
    private void onReactionsChanged(QuerySnapshot snapshots, FirebaseFirestoreException error) {
        // Listens for changes to a reaction
        if (error != null)
            Log.w("React", "ERROR : ", error);
        if (snapshots == null) return;

        for (DocumentChange dc : snapshots.getDocumentChanges()) {
            switch (dc.getType()) {
                case ADDED:
                    // While the first page loads, and in the listener's first snapshot whenever it
                    // comes, its documents also arrive here as ADDED; skipping them avoids
                    // duplicates.
                    if (firstPage || !listening || snapshots.getMetadata().hasPendingWrites())
                        //Ignores initial data and
                        //local snapshots
                        break;
                    // Each added document becomes a Reaction with its document id, and is shown
                    // only while a user is signed in.
                    Reaction reaction = dc.getDocument().toObject(Reaction.class);
                    reaction.withId(dc.getDocument().getId());
                    // get data on changes after first page is loaded
                    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                        break;
                    }
                    // New reactions go on top, matching the newest-first order, and the rows below
                    // are refreshed for their new positions.
                    reactions.add(0, reaction);
                    adapter.notifyItemInserted(0);
                    adapter.notifyItemRangeChanged(1, reactions.size() + 1);
                    if (emptyView.getVisibility() == View.VISIBLE)
                        emptyView.setVisibility(View.GONE);
                    break;
                case REMOVED:
                    // Searches the list by document id and stops at the first match; ids not in
                    // the list change nothing. Other change types are not handled.
                    for (int i = 0; i < reactions.size(); i++) {
                        if (dc.getDocument().getId()
                                .equals(reactions.get(i).DocumentID)) {
                            Log.i("React", "Removed Reaction: " + reactions.get(i).getTime());

                            //Removes the data from the local list of data
                            reactions.remove(i);
                            adapter.notifyItemRemoved(i);
                            adapter.notifyItemRangeChanged(i + 1, reactions.size());
                            if (reactions.isEmpty())
                                emptyView.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                    break;
            }
        }
        listening = true;
    }

    /**
     * Does nothing until the first page has set lastSnapshot, or while a page is loading. Uses the
     * same ordering as the first query so the cursor continues it.
     */
    private void loadNextPage() {
        //Makes the query next time
        if (lastSnapshot != null && !loadingNext) {
            loadingNext = true;
            // Same ordering and page size as the first query in onCreate, continued after the
            // cursor; a cursor at time 6 yields the next five older entries.
            query = firestore
                    .collection(itemId)
                    .orderBy(getResources().getString(R.string.time),
                            Query.Direction.DESCENDING)
                    .startAfter(lastSnapshot)
                    .limit(5);

            query
                    .get()
                    .addOnCompleteListener(this::onNextPageLoaded);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first returns a scrolled list to the top; only from the top does it leave.
        if (recyclerView.canScrollVertically(-1))
            recyclerView.smoothScrollToPosition(0);
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list_layout);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
        // Without this extra the screen closes before any view or query is set up.
        itemId = getIntent().getStringExtra(getString(R.string.itemId));
        if (itemId == null) {
            finish();
            return;
        }
        recyclerView = findViewById(R.id.genericRecycler);
        emptyView = findViewById(R.id.noContent);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Reaching the bottom loads the next page, unless one is already loading.
                if (!recyclerView.canScrollVertically(1)) {
                    //End of the list
                    if (isDestroyed()) return;
                    loadNextPage();
                }
            }
        });

        //Initialises the adapter with starting data
        adapter = new ReactionUsersAdapter(UserListActivity.this, reactions, itemId);
        layoutManager = new LinearLayoutManager(UserListActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(5);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 5);

        //Makes the first query
        query = firestore.collection(itemId)
                .orderBy(getResources().getString(R.string.time),
                        Query.Direction.DESCENDING)
                .limit(5);

        // The first page and the listener start together; whichever returns first, the flags keep
        // the listener's initial documents from duplicating the page.
        query
                .get()
                .addOnCompleteListener(this::onPageLoaded);

        //Sets a listener to the data
        listenerRegistration = firestore
                .collection(itemId).addSnapshotListener(this::onReactionsChanged);
    }

    @Override
    protected void onDestroy() {
        // Each release is null-checked because onCreate finishes early when the itemId extra is
        // missing, leaving these fields unset.
        if (listenerRegistration != null)
            listenerRegistration.remove();
        if (recyclerView != null)
            recyclerView.setAdapter(null);
        if (layoutManager != null)
            this.layoutManager.setRecycleChildrenOnDetach(true);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like back; every item is reported as handled.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return true;
    }
}
