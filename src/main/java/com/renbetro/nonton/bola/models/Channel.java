/*
 * Immutable channel record whose five values are fixed at construction and read through getters.
 * It is Serializable, and two mutable listener handles are kept out of that serialized form.
 */
package com.renbetro.nonton.bola.models;

import com.google.firebase.firestore.ListenerRegistration;

import java.io.Serializable;

public class Channel implements Serializable {
    private final String url, title, description, coverPhoto;
    private final int isFull;

    /**
     * Transient, so serialization skips these and a deserialized copy holds null for both; calling
     * ListenerRegistration.remove() on them detaches the Firestore listeners.
     */
    public transient ListenerRegistration commentListener, viewsListener;


    public Channel(String url, String title, String description, String coverPhoto, int isFull) {
        this.url = url;
        this.title = title;
        this.isFull = isFull;
        this.coverPhoto = coverPhoto;
        this.description = description;
    }

    public String getCoverPhoto() {
        return coverPhoto;
    }

    public String getDescription() {
        return description;
    }

    public int getIsFull() {
        return isFull;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
