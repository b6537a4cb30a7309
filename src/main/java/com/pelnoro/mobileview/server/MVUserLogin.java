/*
 * Logs in with an email, or with a phone and country code, plus a password. An OK reply yields the
 * user ID and unique hash, and after an OK result push messaging is initialised.
 */
package com.pelnoro.mobileview.server;

import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.utils.GcmUtils;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

import static com.pelnoro.mobileview.server.MVServerStatusConstants.AUTH_LOGIN;
import static com.pelnoro.mobileview.server.MVServerStatusConstants.OK;

public class MVUserLogin extends MVServerRequest<MVUserLogin> {
    public String email;
    public String phone;
    public int countryPhoneCode;
    public String password;

    /*
        outputs
    */
    public long userID;
    /**
     * Filled only from an OK reply with a UID above 0.
     */
    public String uniqueHash;

    @Override
    protected void onReady() {
        super.onReady();

        if (status == OK) {
            GcmUtils.initGCM(ApplicationEx.getInstance());
        }
    }

    @Override
    protected void onRequest(HashMap<String, Object> params) {
        super.onRequest(params);

        params.put("module", "userLogin");

        // The email takes precedence; the phone and country code are sent only when the email is
        // empty.
        if (!StringUtils.isEmpty(email)) {
            params.put("username", email);
        } else {
            params.put("phone", phone);
            params.put("countryCode", countryPhoneCode);
        }

        params.put("password", password);
    }

    @Override
    protected void onData(JSONObjectEx data) throws JSONException {

        // since there is no error message sent for an invalid login
        // we have to get it from the user id
        if (data.getLong("UID") <= 0) {
            // A UID of 0 or less is forced to AUTH_LOGIN, so userID and uniqueHash stay unset.
            status = AUTH_LOGIN;
        }

        if (status != OK) {
            return;
        }

        userID = data.getLong("UID");
        uniqueHash = data.getString("uniqueHash");
    }

    /**
     * Returns the email when it is set, otherwise the phone in international form; for example,
     * country code 31 and phone 612345678 give +31612345678.
     */
    public String getUsername() {
        if (!StringUtils.isEmpty(email)) {
            return email;
        }

        return String.format("+%s%s", countryPhoneCode, phone);
    }

}
