/*
 * A change-password form view. onInflate loads the layout and binds the three text fields, and
 * validate checks them in a fixed order, showing a toast for the first rule that fails. The two
 * getters hand trimmed values to the caller. The fields stay null until onInflate has run, so
 * validate, the getters and hideKeyboard need it to have happened first.
 */
package com.pelnoro.mobileview.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelnoro.mobileview.R;
import com.pelnoro.shared.controls.FrameLayoutEx;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.ToastEx;

import org.apache.commons.lang3.StringUtils;

public class MVChangePasswordDialog extends FrameLayoutEx {

    /**
     * Leading and trailing spaces typed around a password are dropped here, matching the trimmed
     * values that validate compares.
     */
    public String getOldPassword() {
        return StringUtils.trim(String.valueOf(txtOldPassword.getText()));
    }

    public String getNewPassword() {
        return StringUtils.trim(String.valueOf(txtNewPassword.getText()));
    }

    protected EditText txtOldPassword;
    protected EditText txtNewPassword;
    protected EditText txtConfirmPassword;

    public MVChangePasswordDialog(Context context) {
        super(context);
    }

    public MVChangePasswordDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MVChangePasswordDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onInflate(Context context) {
        setContentView(R.layout.dialog_change_password);

        txtOldPassword = (EditText) findViewById(R.id.txtOldPassword);
        txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
        txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);
    }

    /**
     * The checks stop at the first failure: old password present, then new password present, then
     * new password at least PasswordMinLength characters after trimming, then new password equal
     * to the confirmation, then new password different from the old one. Example: if
     * PasswordMinLength were 6, a new password of "  abc  " trims to "abc", which has length 3 and
     * fails as too short.
     */
    public boolean validate() {
        if (StringUtils.isEmpty(StringUtils.trim(String.valueOf(txtOldPassword.getText())))) {
            ToastEx.showText(R.string.ChangePasswordMissingOldPassword);
            return false;
        }

        if (StringUtils.isEmpty(StringUtils.trim(String.valueOf(txtNewPassword.getText())))) {
            ToastEx.showText(R.string.ChangePasswordMissingNewPassword);
            return false;
        }

        if (StringUtils.trim(String.valueOf(txtNewPassword.getText())).length() < getResources().getInteger(R.integer.PasswordMinLength)) {
            ToastEx.showText(R.string.ChangePasswordTooShort);
            return false;
        }

        if (!StringUtils.trim(String.valueOf(txtNewPassword.getText())).equals(StringUtils.trim(String.valueOf(txtConfirmPassword.getText())))) {
            ToastEx.showText(R.string.ChangePasswordMismatch);
            return false;
        }

        if (StringUtils.trim(String.valueOf(txtOldPassword.getText())).equals(StringUtils.trim(String.valueOf(txtNewPassword.getText())))) {
            ToastEx.showText(R.string.ChangePasswordNoChange);
            return false;
        }

        return true;
    }

    /**
     * A null input method service makes this a no-op. Otherwise the keyboard is hidden against
     * each field's window token in turn.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) ApplicationEx.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        imm.hideSoftInputFromWindow(txtOldPassword.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txtNewPassword.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txtConfirmPassword.getWindowToken(), 0);
    }

}
