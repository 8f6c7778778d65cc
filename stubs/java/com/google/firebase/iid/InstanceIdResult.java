// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase IID, late 2018).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
