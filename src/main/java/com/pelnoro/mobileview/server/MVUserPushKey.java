/*
 * Sends the given push key to the server under the setPushKey module.
 */
package com.pelnoro.mobileview.server;

import java.util.HashMap;

public class MVUserPushKey extends MVServerRequest<MVUserPushKey> {
    public String pushKey;

    @Override
    protected void onRequest(HashMap<String, Object> params) {
        super.onRequest(params);

        params.put("module", "setPushKey");
        params.put("key", pushKey);
    }
}
