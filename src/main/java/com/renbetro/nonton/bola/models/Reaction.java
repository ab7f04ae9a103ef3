/*
 * Records only a time; the document id and helper values come from UID.
 */
package com.renbetro.nonton.bola.models;

public class Reaction extends UID {
    private long time;

    public Reaction() {
    }

    public long getTime() {
        return time;
    }

    public Reaction(long time) {
        this.time = time;
    }
}
