/*
 * Verifies an activation token with the server and reads back the account it belongs to. onRequest
 * adds the token and one contact detail to the common form fields of the base request. After the
 * base class parses the reply and sets status, onData fills the public fields from the "data"
 * object, so callers read them only once the request has completed.
 */
package com.pelnoro.mobileview.server;

import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class MVActivationCode extends MVServerRequest<MVActivationCode> {
    public String token;

    /**
     * Maps the server's integer "suggestedInput" to a constant; the static lookup is filled once,
     * at class load, from each constant's code.
     */
    public enum PLAYActivationInputConstants {
        UNDEFINED(0),
        EMAIL(1),
        PHONENUMBER(2);

        private int code;

        private PLAYActivationInputConstants(int code) {
            this.code = code;
        }

        private static final Map<Integer,PLAYActivationInputConstants> lookup = new HashMap<Integer,PLAYActivationInputConstants>();

        static {
            for(PLAYActivationInputConstants s : EnumSet.allOf(PLAYActivationInputConstants.class))
                lookup.put(s.getCode(), s);
        }
        public int getCode() { return code; }
        /**
         * A code with no constant, for example 3, returns null, so suggestedInput can be null
         * after a reply.
         */
        public static PLAYActivationInputConstants get(int code) {
            return lookup.get(code);
        }
    }


    public PLAYActivationInputConstants suggestedInput;
    public String companyName;
    public String email;
    public String phone;
    public int countryPhoneCode;
    public String firstName;
    public String lastName;

    public MVActivationCode() {}

    @Override
    protected void onRequest(HashMap<String, Object> params) {
        super.onRequest(params);

        params.put("module", "verifyActivationCode");
        params.put("hash", token);
        // Email wins over phone: when both are set, only email is sent, and countryCode goes out
        // only together with phone.
        if( !StringUtils.isEmpty(email) )
        {
            params.put("email", email);
        } else if( !StringUtils.isEmpty(phone) )
        {
            params.put("phone", phone);
            params.put("countryCode", countryPhoneCode);
        }
    }

    @Override
    protected void onData(JSONObjectEx data) throws JSONException {

        // onResponse sets status from the reply's "status" field just before calling this; any
        // status other than OK leaves every field untouched.
        if( status != MVServerStatusConstants.OK )
            return;

        suggestedInput = PLAYActivationInputConstants.get(data.getInt("suggestedInput"));

        JSONObjectEx companyInfo = data.getJSONObject("companyInfo");
        if( companyInfo != null )
            companyName = companyInfo.getString("name");

        JSONObjectEx accountInfo = data.getJSONObject("accountInfo");
        if( accountInfo != null )
        {
            countryPhoneCode = accountInfo.getInt("countryCode");
            firstName = accountInfo.getString("firstname");
            lastName = accountInfo.getString("lastName");
            // Server values replace the email and phone the caller sent.
            email = accountInfo.getString("email");
            phone = accountInfo.getString("phone");
        }
    }
}
