// Stand-in for Firebase Realtime Database: one in-memory tree per process (see FirebaseDatabase).
package com.google.firebase.database;

/** Thrown for an invalid path or a value that cannot be converted to the requested class. */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
