/*
 * Asks the server for a fresh unique hash and stores it in the application; once the request ends
 * with OK, push messaging is initialised.
 */
package com.pelnoro.mobileview.server;

import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.utils.GcmUtils;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.HashMap;

import org.json.JSONException;

import static com.pelnoro.mobileview.server.MVServerStatusConstants.OK;

public class MVUniqueHash extends MVServerRequest<MVUniqueHash> {
    public String uniqueHash;

    @Override
    protected void onReady() {
        super.onReady();

        // Push setup runs after super.onReady and only when the status is OK.
        if (status == OK) {
            GcmUtils.initGCM(ApplicationEx.getInstance());
        }
    }

    @Override
    protected void onRequest(HashMap<String, Object> params) {
        super.onRequest(params);

        params.put("module", "refreshHash");
    }

    @Override
    protected void onData(JSONObjectEx data) throws JSONException {

        if (status != OK) {
            return;
        }

        uniqueHash = data.getString("uniqueHash");

        // The new hash is stored only when the status is OK, so a failed request keeps the
        // previous hash.
        ApplicationEx.getInstance().setUniqueHash(uniqueHash);
    }
}
