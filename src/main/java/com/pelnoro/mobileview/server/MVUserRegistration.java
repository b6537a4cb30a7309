/*
 * Registers a new user with a name, a password and an email and/or phone number.
 */
package com.pelnoro.mobileview.server;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class MVUserRegistration extends MVServerRequest<MVUserRegistration> {
    public String email;
    public String phone;
    public int countryPhoneCode;
    public String firstName;
    public String lastName;
    public String password;

    @Override
    protected void onRequest(HashMap<String, Object> params) {
        super.onRequest(params);

        params.put("module", "registerUser");
        // Both keys start as empty strings, so the server always receives them; non-empty values
        // then replace the blanks, and the country code is added only when it is not 0.
        params.put("phone", "");
        params.put("email", "");
        if (!StringUtils.isEmpty(email)) {
            params.put("email", email);
        }
        if (!StringUtils.isEmpty(phone)) {
            params.put("phone", phone);
        }
        if (countryPhoneCode != 0) {
            params.put("countryCode", countryPhoneCode);
        }
        params.put("firstname", firstName);
        params.put("surname", lastName);
        params.put("password", password);
    }

}
