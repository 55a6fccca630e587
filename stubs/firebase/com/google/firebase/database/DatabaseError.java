// Stand-in for Firebase Realtime Database: one in-memory tree per process (see FirebaseDatabase).
package com.google.firebase.database;

/** The in-memory tree never cancels a listener; this exists for onCancelled signatures. */
public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(String.valueOf(e.getMessage()));
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
