// Stand-in for Firebase Instance ID (com.google.firebase.iid), whose service can't be reached
// here: only the members this app calls.
package com.google.firebase.iid;

/**
 * The result of {@link FirebaseInstanceId#getInstanceId()}.
 */
public interface InstanceIdResult {

    /** The device's token for push messages. */
    String getToken();
}
