/*
 * Stand-in for Firebase Instance ID (push registration): see README, "Stand-ins".
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
