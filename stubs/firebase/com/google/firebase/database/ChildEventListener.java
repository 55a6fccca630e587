// Stand-in for Firebase Realtime Database: one in-memory tree per process (see FirebaseDatabase).
package com.google.firebase.database;

/**
 * Gets onChildAdded for every existing child on attach, then added / changed / removed events.
 * previousChildName is the key of the sibling before it in key order (null for the first).
 * onChildMoved never fires here: there are no ordering queries.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
