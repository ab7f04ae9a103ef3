/*
 * Built by ChatWindowView's bridge for each newMessage call and passed to onNewMessage. Nothing is
 * parsed or checked, so the timestamp is whatever text the page sent.
 */
package com.renbetro.nonton.bola.inappchat.models;

/**
 * One message the chat page reports, as the page gives it: who wrote it, its text and its time.
 */
public class ChatMessage {
    private final String author, text, timestamp;

    public ChatMessage(String author, String text, String timestamp) {
        this.author = author;
        this.text = text;
        this.timestamp = timestamp;
    }

    public String getAuthor() {
        return author;
    }

    public String getText() {
        return text;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
