// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase IID, late 2018): the instance id
// and push token are made on the device (random UUIDs) and kept until deleteInstanceId().
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String id;
    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** A completed Task; its listeners run on the main thread as the real ones do. */
    public Task<InstanceIdResult> getInstanceId() {
        final String currentId;
        final String currentToken;
        synchronized (this) {
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
                token = id + ":" + UUID.randomUUID().toString().replace("-", "");
            }
            currentId = id;
            currentToken = token;
        }
        // Already complete, so it never fails as the real Task can.
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return currentId;
            }

            @Override
            public String getToken() {
                return currentToken;
            }
        });
    }

    /**
     * Clears the pair locally with no server call or IOException; the real call blocks on the
     * network.
     */
    public synchronized void deleteInstanceId() throws IOException {
        id = null;
        token = null;
    }
}
