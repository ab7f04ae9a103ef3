/*
 * Firestore-mapped post with author uid, text, image, thumbnail and time, plus three listener
 * handles that a caller attaches after reading it. Firestore uses the empty constructor to rebuild
 * it. The five-argument constructor takes time first, unlike Chat.
 */
package com.renbetro.nonton.bola.models;

import com.google.firebase.firestore.ListenerRegistration;

public class Post extends UID {
    private String description, uid, image, thumbnail;
    private long time;
    /**
     * These are public and also settable through the setters below; holding them lets the caller
     * later call remove() to stop each listener.
     */
    public ListenerRegistration commentListener, likeListener, getLikeListener;

    public Post() {
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }
    public String getThumbnail() {
        return thumbnail;
    }

    public long getTime() {
        return time;
    }

    public String getUid() {
        return uid;
    }

    public void setCommentListener(ListenerRegistration commentListener) {
        this.commentListener = commentListener;
    }

    public void setGetLikeListener(ListenerRegistration getLikeListener) {
        this.getLikeListener = getLikeListener;
    }

    public void setLikeListener(ListenerRegistration likeListener) {
        this.likeListener = likeListener;
    }

    public Post(long time, String uid, String description, String image, String thumbnail) {
        this.uid = uid;
        this.time = time;
        this.image = image;
        this.thumbnail = thumbnail;
        this.description = description;
    }
}
