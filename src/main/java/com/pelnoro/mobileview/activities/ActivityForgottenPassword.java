/*
 * Lets a user request a password reset by typing either an email address or a phone number into
 * one field. A text watcher keeps the reset button enabled only while the field has text. Pressing
 * the button runs validate, swaps the button for a spinner and sends an MVUserForgottenPassword
 * through MVUserForgottenPasswordAction. Input containing '@' is sent as an email, and anything
 * else as a phone number with the field's country code. When the reply status is OK the screen
 * finishes with RESULT_OK; otherwise the button comes back and the screen stays open.
 */
package com.pelnoro.mobileview.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.actions.MVUserForgottenPasswordAction;
import com.pelnoro.mobileview.controls.UserNameEditText;
import com.pelnoro.mobileview.server.MVServerStatusConstants;
import com.pelnoro.mobileview.server.MVUserForgottenPassword;
import com.pelnoro.shared.objects.ActivityEx;
import com.pelnoro.shared.objects.InputMethodManagerEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.SimpleTextWatcher;
import com.pelnoro.shared.objects.StringEx;

import org.apache.commons.lang3.StringUtils;

public class ActivityForgottenPassword extends ActivityEx {

    protected UserNameEditText txtUser;
    protected Button cmdReset;
    protected ImageView imgBack;

    protected FrameLayout vwContent;
    protected ProgressBar vwBusy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgottenpassword);

        imgBack = (ImageView) findViewById(R.id.imgBack);
        txtUser = (UserNameEditText) findViewById(R.id.txtUser);
        cmdReset = (Button) findViewById(R.id.cmdReset);
        vwBusy = (ProgressBar) findViewById(R.id.vwBusy);
        vwContent = (FrameLayout) findViewById(R.id.vwContent);

        TextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so clearing the field disables the button again and
                // typing one character re-enables it.
                cmdReset.setEnabled(!StringUtils.isEmpty(txtUser.getText()));
            }
        };
        txtUser.addTextChangedListener(watcher);

        vwContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the content area outside the field hides the soft keyboard.
                dismissKeyboard();
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back reports RESULT_CANCELED, so a caller waiting for a result can tell it apart
                // from a completed reset.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        cmdReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validate shows its own dialog for malformed input, so a failure here only needs
                // to stop.
                if (validate() == false)
                    return;

                // Hiding the button while the request is pending stops a second request from being
                // sent before the first one answers.
                cmdReset.setVisibility(View.GONE);
                vwBusy.setVisibility(View.VISIBLE);
                InputMethodManagerEx.hide(getActivity());

                MVUserForgottenPassword userForgottenPassword = new MVUserForgottenPassword();

                if (String.valueOf(txtUser.getText()).contains("@"))
                    userForgottenPassword.email = String.valueOf(txtUser.getText());
                else {
                    userForgottenPassword.phone = txtUser.getText();
                    userForgottenPassword.countryPhoneCode = txtUser.getCountryCode();
                }

                MVUserForgottenPasswordAction.go(userForgottenPassword, getActivity(), new OnReadyListener<MVUserForgottenPassword>() {
                    @Override
                    public void onReady(MVUserForgottenPassword result) {
                        // The button and spinner are restored before the status check, so a failed
                        // request leaves the form usable for another try.
                        cmdReset.setVisibility(View.VISIBLE);
                        vwBusy.setVisibility(View.GONE);

                        // Any status other than OK keeps the screen open without a result.
                        if (result.status != MVServerStatusConstants.OK)
                            return;

                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }

    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the user field's window token is needed, because it is the sole text input on this
        // screen; the flags value 0 asks for no special hide behavior.
        imm.hideSoftInputFromWindow(txtUser.getWindowToken(), 0);
    }

    /**
     * Returns true only when the entry is non-empty and passes the email or phone check that its
     * '@' selects. An empty entry returns false with no dialog, while a malformed entry shows an
     * alert before returning false.
     */
    private boolean validate() {
        String user = String.valueOf(txtUser.getText());

        if (StringUtils.isEmpty(user))
            return false;

        if (user.contains("@")) {
            if (StringEx.isValidEmail(user) == false) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(R.string.EntryFormatInvalidEmail);
                dialog.setNegativeButton(R.string.ok, null);
                dialog.show();
                return false;
            }
        } else {
            if (StringEx.isValidPhone(user) == false) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(R.string.EntryFormatInvalidPhone);
                dialog.setNegativeButton(R.string.ok, null);
                dialog.show();
                return false;
            }
        }

        return true;
    }
}
