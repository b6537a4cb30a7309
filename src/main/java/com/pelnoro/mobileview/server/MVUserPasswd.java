/*
 * Sends the old and new password to the server's updateUserInfo module to change the user's
 * password.
 */
package com.pelnoro.mobileview.server;

import java.util.HashMap;

public class MVUserPasswd extends MVServerRequest<MVUserPasswd> {
    public String oldpwd;
    public String newpwd;

    @Override
    protected void onRequest(HashMap<String, Object> params) {
        super.onRequest(params);

        params.put("module", "updateUserInfo");
        params.put("oldPassword", oldpwd);
        params.put("newPassword", newpwd);
    }
}
