/*
 * Immutable carrier of one channel index, stored unchecked, so negative values pass.
 */
package com.renbetro.nonton.bola.models;

public class LastSelectedChannel {
    public final int index;

    public LastSelectedChannel(int index) {
        this.index = index;
    }
}
