/*
 * Writes each refreshed Firebase instance-ID token into the private "setting" preferences under
 * device_token, where other code can read it later.
 */
package com.syvetor.gaper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    private SharedPreferences.Editor editor;
    private SharedPreferences sp;
    /**
     * Called when the InstanceID token is updated; stores the new token in the preferences.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");

        // Uses the application context from GaperApplication instead of the service itself. The
        // Application's onCreate runs before any service is created, so that context is already
        // set.
        sp=GaperApplication.getGlobalContext().getSharedPreferences("setting", Activity.MODE_PRIVATE);
        editor=sp.edit();
        editor.putString("device_token", refreshedToken);
        editor.apply();
    }

    private void sendRegistrationToServer(String token) {
    }
}
