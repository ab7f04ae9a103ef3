/*
 * Immutable carrier of one flag telling whether the user exists.
 */
package com.renbetro.nonton.bola.models;

public class SessionUpdateStatus {
    public final boolean userExist;

    public SessionUpdateStatus(boolean userExist) {
        this.userExist = userExist;
    }
}
