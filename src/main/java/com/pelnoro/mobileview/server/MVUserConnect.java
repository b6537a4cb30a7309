/*
 * Links an account, identified by email and/or phone plus a token, to the current user, then flags
 * the local database for a full sync.
 */
package com.pelnoro.mobileview.server;

import com.pelnoro.mobileview.sql.MVDatabase;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class MVUserConnect extends MVServerRequest<MVUserConnect> {
    public String email;
    public String phone;
    public int countryPhoneCode;
    public String token;

    @Override
    protected void onRequest(HashMap<String, Object> params) {
        super.onRequest(params);

        params.put("module", "connectAccount");
        // Both keys start as empty strings, so the server always receives them; a non-empty value
        // then replaces the blank.
        params.put("phone", "");
        params.put("email", "");
        if (!StringUtils.isEmpty(email)) {
            params.put("email", email);
        }
        if (!StringUtils.isEmpty(phone)) {
            params.put("phone", phone);
        }
        // The country code is sent only when it is not 0.
        if (countryPhoneCode != 0) {
            params.put("countryCode", countryPhoneCode);
        }
        params.put("hash", token);
    }

    @Override
    protected void onReady() {
        // The flag is set before super.onReady and whatever the status, so listeners already see a
        // full sync pending.
        MVDatabase.getInstance().setFullSyncRequired();

        super.onReady();
    }
}
