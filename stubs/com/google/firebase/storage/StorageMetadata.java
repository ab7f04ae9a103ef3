// Stand-in for Cloud Storage for Firebase's StorageMetadata (com.google.firebase.storage): the
// metadata of a stored object, which leads back to its reference.
package com.google.firebase.storage;

public class StorageMetadata {

    private final StorageReference reference;

    StorageMetadata(StorageReference reference) {
        this.reference = reference;
    }

    public StorageReference getReference() {
        return reference;
    }
}
