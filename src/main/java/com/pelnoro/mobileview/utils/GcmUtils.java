/*
 * Finds or creates the device's push registration id and reports it to the server for the current
 * user. The id is cached in a private preferences file together with the app version it was stored
 * under. `_initGCM` reads that cache. If nothing usable is found, it starts a `RegIdGenerator`,
 * whose background task hands its result to a listener on the main thread. On success the listener
 * sends the id to the server and then stores it. `isPlayServicesAvailable` lets callers check for
 * Google Play services first.
 */
package com.pelnoro.mobileview.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.server.MVUserPushKey;
import com.pelnoro.shared.objects.StringEx;

public class GcmUtils {

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Assigned only in `_initGCM`, from the stored value, so an id generated during that call is
     * not reflected here.
     */
    public static String mRegID;

    private static Context mContext;

    private static final String SHARED_PREFERENCES_NAME = "GCMPreferences";
    private static final String SHARED_PREFERENCES_REGID = "reg_id";
    private static final String SHARED_PREFERENCES_APP_VERSION = "app_version";

    private static final String TAG = "GcmUtils";

    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static void initGCM(Context context) {
    }

    public static boolean isPlayServicesAvailable(Context context) {
        // Any other status, including one the user could resolve, counts as unavailable.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Returns the cached id only if it was saved under the current app version. For example, an id
     * stored with version "1.2" is dropped once `getAppVersion` reports "1.3", and null comes back
     * so the caller generates a new one.
     */
    public static String getDeviceRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(SHARED_PREFERENCES_REGID, null);
        if (registrationId == null) {
            return null;
        }
        String registeredVersion =
                prefs.getString(SHARED_PREFERENCES_APP_VERSION, null);
        String currentVersion = MiscUtils.getAppVersion(context);
        // A stored id with no recorded version is still accepted.
        if (registeredVersion != null &&
                !registeredVersion.equals(currentVersion)) {
            return null;
        }
        return registrationId;
    }

    /**
     * Writes the id and the current app version in one edit, which is the pair
     * `getDeviceRegistrationId` checks later. `apply` saves asynchronously.
     */
    public static void setDeviceRegistrationId(String regId, Context context){
        final SharedPreferences prefs = ApplicationEx.getInstance().getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREFERENCES_REGID, regId);
        editor.putString(SHARED_PREFERENCES_APP_VERSION, MiscUtils.getAppVersion(context));
        editor.apply();
    }

    /**
     * The cached id is reused and resent as is, so the server receives the key on every call, even
     * when nothing changed.
     */
    public static void _initGCM(final Context context) {

        mRegID = getDeviceRegistrationId(context);

        // An empty stored id is treated the same as a missing one.
        if(mRegID==null || mRegID.length()==0) {
                generateRegistrationId(new RegIdGenerator.RegistrationIdGeneratorListener() {

                    @Override
                    public void onResponse(String regID) {
                        // The id is sent before it is cached. On error nothing is stored, so the
                        // next call tries generation again.
                        sendPushKeyToAPI(regID);
                        setDeviceRegistrationId(regID, context);
                    }

                    @Override
                    public void onError(int errorCode) {
                        Log.e(TAG, "Error registering device to GCM." );
                    }

                }, context);
        } else {
            sendPushKeyToAPI(mRegID);
        }
    }

    public static void sendPushKeyToAPI(String regID) {
        // A current user id of 0, or a key that `StringEx` rejects, ends the call with no request
        // made.
        if (ApplicationEx.getInstance().getCurrentUserID() == 0) return;
        if (! StringEx.isValidPushKey(regID)) return;

        MVUserPushKey userPushKey = new MVUserPushKey();
        userPushKey.pushKey = regID;
        userPushKey.go();
    }

    /**
     * A fresh generator is built on each call. The listener is attached before `doGenerate` so the
     * task's callbacks can reach it.
     */
    public static void generateRegistrationId( RegIdGenerator.RegistrationIdGeneratorListener listener, Context context){
        RegIdGenerator regIdGen = new RegIdGenerator(context);
        regIdGen.setRegIdListener(listener);
        regIdGen.doGenerate();
    }

    /**
     * Runs one `AsyncTask` per `doGenerate` call and forwards its outcome to the single listener
     * that was set.
     */
    public static class RegIdGenerator {

        private Context mContext;
        private RegistrationIdGeneratorListener mRegIdListener;

        public RegIdGenerator(Context context) {
            mContext = context;
        }

        public void setRegIdListener(RegistrationIdGeneratorListener listener) {
            this.mRegIdListener = listener;
        }

        public void doGenerate() {
            new RegIdGeneratorTask().execute();
        }

        private class RegIdGeneratorTask extends AsyncTask<String, String, String> {

            @Override
            protected String doInBackground(String... params) {
               return null;
            }

            /**
             * Runs on the main thread. A null result is reported as an error with code 0.
             */
            @Override
            protected void onPostExecute(String regid) {
                if (regid==null) {
                    onRegIdError();
                    return;
                }
                onRegIdGenerated(regid);
            }
        }

        public void onRegIdGenerated(String regId) {
            // With no listener set, results and errors are dropped without notice.
            if(mRegIdListener != null) {
                mRegIdListener.onResponse(regId);
            }
        }

        public void onRegIdError() {
            if(mRegIdListener != null) {
                mRegIdListener.onError(0);
            }
        }


        public interface RegistrationIdGeneratorListener {
            void onResponse(String regId);
            void onError(int errorCode);
        }
    }
}
