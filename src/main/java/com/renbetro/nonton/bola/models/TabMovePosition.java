/*
 * Immutable carrier of one tab position, stored without range checks.
 */
package com.renbetro.nonton.bola.models;

public class TabMovePosition {
    public final int tabPosition;

    public TabMovePosition(int tabPosition) {
        this.tabPosition = tabPosition;
    }
}
