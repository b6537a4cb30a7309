/*
 * Asks the server to send forgotten-password information for an email or a phone number, and
 * records the channel the server reports it used.
 */
package com.pelnoro.mobileview.server;

import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.HashMap;

import org.json.JSONException;

/*

    ASK FOR FOROGOTTEN PASSWORD INFO
    --------------------------------

 */

public class MVUserForgottenPassword extends MVServerRequest<MVUserForgottenPassword> {
    public String email;
    public String phone;
    public int countryPhoneCode;
    public String channel;

    @Override
    protected void onRequest(HashMap<String, Object> params) {
        super.onRequest(params);

        params.put("module", "sendForgottenPassword");
        // The email, phone and country code are sent together, whichever ones are filled in; the
        // email goes under the key username.
        params.put("username", email);
        params.put("phone", phone);
        params.put("countryCode", countryPhoneCode);
    }

    @Override
    protected void onData(JSONObjectEx data) throws JSONException {
        // Stores the server's sentVia value in channel for the caller.
        channel = data.getString("sentVia");
    }

}
