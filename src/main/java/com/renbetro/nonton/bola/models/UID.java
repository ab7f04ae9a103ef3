/*
 * Base for Firestore-mapped models: @DocumentId fills DocumentID on read, and withId sets it by
 * hand, returning this cast to whatever subtype the caller asks for.
 */
package com.renbetro.nonton.bola.models;

import com.google.firebase.firestore.DocumentId;

public class UID {
    @DocumentId
    public String DocumentID;

    private HelperClass helperClass;

    public HelperClass getHelperClass() {
        return helperClass;
    }

    public void setHelperClass(HelperClass helperClass){
        this.helperClass = helperClass;
    }

    public <T extends UID> T withId(String id) {
        this.DocumentID = id;
        return (T) this;
    }
}
