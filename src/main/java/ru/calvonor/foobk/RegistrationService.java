/*
 * Runs on IntentService's worker thread, gets a GCM registration token from InstanceID for the
 * sender id held in resources, and saves it in MyStorage under "push_token".
 */
package ru.calvonor.foobk;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

public class RegistrationService extends IntentService {


    MyStorage Storage = new MyStorage();

    public RegistrationService() {
        super("RegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Storage.init(this);
        InstanceID myID = InstanceID.getInstance(this);
        try {
            // getToken blocks on network I/O, which the worker thread permits; on any exception
            // the error is only logged and nothing is stored.
            String registrationToken = myID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);


            Log.d("LOG", "Registration Token received");

            Storage.addProperty("push_token", registrationToken);
        } catch (Exception e) {
            Log.d("LOG", "Error push " + e.toString());
        }
    }
}
