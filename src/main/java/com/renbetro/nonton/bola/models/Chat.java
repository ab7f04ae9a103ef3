/*
 * Chat message record of author uid, text and time. The empty constructor lets Firestore build it
 * by reflection, and UID supplies the document id.
 */
package com.renbetro.nonton.bola.models;

public class Chat extends UID{
    private String description, uid;
    private long time;

    public Chat() {
    }

    public String getDescription() {
        return description;
    }

    public long getTime() {
        return time;
    }

    public String getUid() {
        return uid;
    }

    public Chat(String uid, String description, long time) {
        this.uid = uid;
        this.description = description;
        this.time = time;
    }
}
