/*
 * Five final strings set once in the constructor and read back through getters. Nothing is parsed
 * or checked here, so null or malformed values pass straight through to whatever displays them.
 */
package com.renbetro.nonton.bola.models;

import java.io.Serializable;

/**
 * One news article. Serializable because the whole list goes to BlogView as an intent extra. All
 * five values stay as given: title and description are HTML, date is already formatted for
 * display, image and link are URLs.
 */
public class NewsFeed implements Serializable {
    /**
     * Every field is a String, so default serialization covers the whole object when the list is
     * passed as an extra.
     */
    private final String title, date, description, image, link;

    public NewsFeed(String title, String date, String description, String image, String link) {
        this.title = title;
        this.date = date;
        this.description = description;
        this.image = image;
        this.link = link;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }
}
