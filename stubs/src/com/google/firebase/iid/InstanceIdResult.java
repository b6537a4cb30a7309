/*
 * Stand-in for firebase-iid's InstanceIdResult: the device's push token.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
