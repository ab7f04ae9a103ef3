// Stand-in for Cloud Storage for Firebase's StorageException (com.google.firebase.storage): a
// failed storage operation.
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {

    private StorageException(String message) {
        super(message);
    }

    /**
     * No error code is kept, whereas the real exception gives ERROR_OBJECT_NOT_FOUND from
     * getErrorCode for this case.
     */
    static StorageException objectNotFound() {
        return new StorageException("Object does not exist at location.");
    }
}
