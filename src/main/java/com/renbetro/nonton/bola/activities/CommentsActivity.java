/*
 * Shows a post's comments by merging two Firestore sources into one list. Paged get() queries,
 * newest first, append rows at the bottom. A collection-wide snapshot listener inserts, replaces
 * and removes rows as the stored comments change. Both sources dedupe by document id through
 * indexOf, so a comment reached by both shows once, and firstLoad makes the listener ignore ADDED
 * events until the first page returns. Posting only writes a document and leaves showing it to the
 * listener, and onDestroy detaches the listener and every row's like listeners.
 */
package com.renbetro.nonton.bola.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.adapters.PostAdapter;
import com.renbetro.nonton.bola.models.Post;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The comments of one post (posts/itemId/comments), newest first, read ten at a time with the next
 * page on scrolling to the end, kept live by a snapshot listener on the whole collection, with a
 * box to add a comment as the signed-in user.
 */
public class CommentsActivity extends AppCompatActivity {

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Kept newest first. Every change here is followed by the matching adapter notify call at the
     * same index, so rows and list stay aligned.
     */
    private final List<Post> comments = new ArrayList<>();
    /**
     * Comment ids are the posting time in the pattern UploadTask uses for post ids.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-HH-mm-ss-SSS");
    /**
     * From the itemId extra. onCreate finishes before any query when it is absent, so the methods
     * below take it as set.
     */
    private String postId;
    private PostAdapter adapter;
    private RecyclerView recyclerView;
    private AppCompatTextView emptyText;
    private AppCompatEditText commentInput;
    /**
     * Removed in onDestroy so no snapshot is handled after the screen is gone.
     */
    private ListenerRegistration commentsListener;
    /**
     * Last document of the most recent page; the next page starts after it.
     */
    private DocumentSnapshot lastComment;
    /**
     * True until the first page has been handled. The listener's first snapshot reports every
     * stored comment as ADDED, and those are left to the pages.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        postId = getIntent().getStringExtra(getString(R.string.itemId));
        String name = getIntent().getStringExtra(getString(R.string.sample_name));

        // Every path here hangs off the post, so without its id the screen closes.
        if (postId == null) {
            finish();
            return;
        }

        setTitle(R.string.comments_title);
        AppCompatTextView headerText = findViewById(R.id.commentsHeader);
        // Without a name extra, the header falls back to the plain title.
        headerText.setText(name == null ? getString(R.string.comments_title) : getString(R.string.comments_header, name));
        emptyText = findViewById(R.id.commentsEmpty);
        commentInput = findViewById(R.id.commentsInput);
        AppCompatImageButton sendButton = findViewById(R.id.commentsSend);
        recyclerView = findViewById(R.id.commentsRecycler);

        adapter = new PostAdapter(this, comments, postId);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        sendButton.setOnClickListener(this::postComment);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false once the last row is in view. This can fire on
                // several scroll events in a row for the same page, and the repeats are dropped in
                // onPage.
                if (!recyclerView.canScrollVertically(1)) {
                    loadNextPage();
                }
            }
        });

        // The first page holds the ten newest comments. It is started before the listener is
        // attached, but either may finish first, and firstLoad settles which one adds the rows.
        commentsQuery().limit(10).get().addOnCompleteListener(this::onPage);

        // Unordered and unlimited, so changes to comments on pages not yet loaded also arrive.
        // MODIFIED and REMOVED skip ids not in the list, while ADDED inserts them by time.
        commentsListener = db.collection(getString(R.string.posts))
                .document(postId)
                .collection(getString(R.string.comments))
                .addSnapshotListener(this::onCommentsChanged);
    }

    /**
     * Shared by the first and later pages, so startAfter cursors follow the same ordering by the
     * time field, newest first.
     */
    private Query commentsQuery() {
        return db.collection(getString(R.string.posts))
                .document(postId)
                .collection(getString(R.string.comments))
                .orderBy(getString(R.string.time), Query.Direction.DESCENDING);
    }

    private void loadNextPage() {
        // There is no cursor until a page has returned at least one document, so there is nothing
        // to continue from.
        if (lastComment == null) return;
        // Example: with 25 comments, the first page ends at the 10th newest. This call asks for
        // the 11th to 20th, and the next one for the 21st to 25th.
        commentsQuery().startAfter(lastComment).limit(10).get().addOnCompleteListener(this::onPage);
    }

    /**
     * Appends a page below the loaded comments. A page asked for twice adds its comments once.
     */
    private void onPage(Task<QuerySnapshot> task) {
        // Cleared before the success check, so even a failed first page lets the listener's ADDED
        // events through from then on.
        firstLoad = false;
        if (!task.isSuccessful()) {
            Toast.makeText(this, "Error : " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!task.getResult().isEmpty()) {
            // The cursor moves to this page's last document even when every comment on it was
            // already shown.
            lastComment = task.getResult().getDocuments().get(task.getResult().size() - 1);
        }
        for (DocumentSnapshot document : task.getResult()) {
            Post comment = document.toObject(Post.class);
            // Skips documents that do not map to Post, and ids already listed, whether from an
            // earlier copy of this page or from the listener.
            if (comment == null || indexOf(document.getId()) != -1) continue;
            comment.withId(document.getId());
            comments.add(comment);
            adapter.notifyItemInserted(comments.size() - 1);
        }
        // The empty text shows only while no comment at all is loaded.
        emptyText.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onCommentsChanged(QuerySnapshot snapshots, FirebaseFirestoreException e) {
        if (e != null) {
            Log.w("Comments", "ERROR : ", e);
            return;
        }
        if (snapshots == null) return;

        for (DocumentChange dc : snapshots.getDocumentChanges()) {
            String id = dc.getDocument().getId();
            switch (dc.getType()) {
                case ADDED: {
                    // A comment a page already showed, as when the first snapshot comes after the
                    // first page, is not added twice.
                    if (firstLoad || indexOf(id) != -1) break;
                    // When the listener's first snapshot arrives after the first page, older
                    // comments not yet paged in also reach this point and are placed by time like
                    // new ones.
                    Post comment = dc.getDocument().toObject(Post.class);
                    if (comment == null) break;
                    comment.withId(id);
                    // Placed after every comment at least as new, so a new comment goes on top.
                    int index = 0;
                    // Example: for times 50, 40, 30 and a new comment at 45, the loop stops at
                    // index 1 (50 >= 45, 40 < 45), giving 50, 45, 40, 30. A tie goes below the
                    // existing comment.
                    while (index < comments.size() && comments.get(index).getTime() >= comment.getTime()) {
                        index++;
                    }
                    comments.add(index, comment);
                    adapter.notifyItemInserted(index);
                    break;
                }
                case MODIFIED: {
                    int index = indexOf(id);
                    if (index == -1) break;
                    Post comment = dc.getDocument().toObject(Post.class);
                    if (comment == null) break;
                    comment.withId(id);
                    // The old Post's like listeners are removed before that object leaves the
                    // list, so none keep running for a row that no longer holds it.
                    removeListeners(comments.get(index));
                    comments.set(index, comment);
                    adapter.notifyItemChanged(index);
                    break;
                }
                case REMOVED: {
                    int index = indexOf(id);
                    if (index == -1) break;
                    // remove(index) returns the dropped Post, and its like listeners are removed
                    // along with it.
                    removeListeners(comments.remove(index));
                    adapter.notifyItemRemoved(index);
                    break;
                }
            }
        }
        emptyText.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private int indexOf(String id) {
        for (int i = 0; i < comments.size(); i++) {
            // Matches the id withId stored. Each page and each change costs one pass over the
            // list.
            if (id.equals(comments.get(i).DocumentID)) return i;
        }
        return -1;
    }

    /**
     * PostAdapter keeps the like listeners it registers for a row on that row's Post.
     */
    private void removeListeners(Post comment) {
        // Either listener may not have been registered for this row, hence the null checks.
        if (comment.likeListener != null) comment.likeListener.remove();
        if (comment.getLikeListener != null) comment.getLikeListener.remove();
    }

    /**
     * Stores the comment under posts/itemId/comments with its time, text and the author's uid,
     * the fields PostAdapter reads. The listener then shows it.
     */
    private void postComment(View view) {
        // Blank or whitespace-only text sends nothing and leaves the box as it is.
        if (commentInput.getText() == null || commentInput.getText().toString().trim().isEmpty()) {
            return;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            Toast.makeText(this, R.string.comments_sign_in, Toast.LENGTH_SHORT).show();
            return;
        }

        Date now = new Date();
        Map<String, Object> comment = new HashMap<>();
        // The stored time and the document id both come from the same instant, so the id and the
        // ordering field agree.
        comment.put(getString(R.string.time), now.getTime());
        comment.put(getString(R.string.description), commentInput.getText().toString().trim());
        comment.put(getString(R.string.uid), user.getUid());

        // The document id is the formatted posting time, and set writes the whole map under that
        // id.
        db.collection(getString(R.string.posts))
                .document(postId)
                .collection(getString(R.string.comments))
                .document(dateFormat.format(now))
                .set(comment)
                .addOnSuccessListener(this::onCommentPosted)
                .addOnFailureListener(this::onCommentFailed);

        // The box is cleared as soon as the write is started, not when it succeeds, so a failed
        // write leaves only the error toast.
        commentInput.setText(null);
    }

    private void onCommentPosted(Void unused) {
        // New comments sort to the top, so after a successful write the list jumps there.
        recyclerView.scrollToPosition(0);
    }

    private void onCommentFailed(Exception e) {
        Toast.makeText(this, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // The registration is null when onCreate finished early for a missing post id.
        if (commentsListener != null) commentsListener.remove();
        // The like listeners stored on each listed Post are removed as well.
        for (Post comment : comments) {
            removeListeners(comment);
        }
        super.onDestroy();
    }
}
