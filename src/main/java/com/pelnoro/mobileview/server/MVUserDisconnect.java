/*
 * Unlinks the account from one company; once the request finishes, whatever its status, the
 * database is flagged for a full sync before listeners are notified.
 */
package com.pelnoro.mobileview.server;

import com.pelnoro.mobileview.sql.MVDatabase;

import java.util.HashMap;

public class MVUserDisconnect extends MVServerRequest<MVUserDisconnect> {
    public long companyID;

    @Override
    protected void onRequest(HashMap<String, Object> params) {
        super.onRequest(params);

        params.put("module", "unConnectAccount");
        params.put("companyID", companyID);
    }

    @Override
    protected void onReady() {
        MVDatabase.getInstance().setFullSyncRequired();

        super.onReady();
    }
}
