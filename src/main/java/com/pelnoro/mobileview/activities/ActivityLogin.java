/*
 * Signs a user in with an email address or phone number plus a password, then synchronizes their
 * data before returning RESULT_OK. The login button runs validate, hides itself behind a spinner
 * and sends an MVUserLogin. Its UI listener then does one of two things: it shows an alert chosen
 * by the status and restores the button, or it calls ApplicationEx.login and starts an MVUserSync
 * whose completion finishes the screen. A shared text watcher enables the button only while both
 * fields contain text, and the keyboard's Go action triggers the same click. Two links open the
 * forgotten-password screen and a privacy policy page in the browser.
 */
package com.pelnoro.mobileview.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.controls.UserNameEditText;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.server.MVServerStatusConstants;
import com.pelnoro.mobileview.server.MVUserLogin;
import com.pelnoro.mobileview.server.MVUserSync;
import com.pelnoro.mobileview.structure.MVUser;
import com.pelnoro.shared.objects.ActivityEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.SimpleTextWatcher;
import com.pelnoro.shared.objects.StringEx;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ActivityLogin extends ActivityEx {

    protected UserNameEditText txtUser;
    protected EditText txtPassword;
    protected TextView lblForgottenPassword;
    protected TextView lblPrivacyPolicy;
    protected Button cmdLogin;
    protected ProgressBar vwBusy;
    protected ImageView imgBack;

    protected FrameLayout vwContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        imgBack = (ImageView) findViewById(R.id.imgBack);
        cmdLogin = (Button) findViewById(R.id.cmdLogin);
        vwBusy = (ProgressBar) findViewById(R.id.vwBusy);
        txtUser = (UserNameEditText) findViewById(R.id.txtUser);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        lblPrivacyPolicy = (TextView) findViewById(R.id.lblPrivacyPolicy);

        // Pressing Go on the password keyboard reuses the login button's click path, including
        // validation and the busy spinner.
        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_GO) {
                    cmdLogin.performClick();
                }

                // Returning false lets the keyboard continue its own default handling of the
                // action as well.
                return false;
            }
        });

        vwContent = (FrameLayout) findViewById(R.id.vwContent);

        lblForgottenPassword = (TextView) findViewById(R.id.lblForgottenPassword);

        cmdLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validate has already shown a dialog explaining why the input was rejected.
                if (validate() == false) return;

                // Swapping the button for the spinner prevents a second login while the first is
                // pending; every failed status swaps them back.
                cmdLogin.setVisibility(View.GONE);
                vwBusy.setVisibility(View.VISIBLE);

                final MVUserLogin userLogin = new MVUserLogin();

                if (String.valueOf(txtUser.getText()).contains("@"))
                    userLogin.email = String.valueOf(txtUser.getText());
                else if (String.valueOf(txtUser.getText()).contains("\""))
                    userLogin.email = String.valueOf(txtUser.getText().replace("\"", "@"));
                else {
                    userLogin.phone = txtUser.getText();
                    userLogin.countryPhoneCode = txtUser.getCountryCode();
                }

                userLogin.password = String.valueOf(txtPassword.getText());

                // This listener updates views and shows dialogs directly, so it must be called on
                // the UI thread; it receives the finished request with its status filled in.
                userLogin.OnBusyListenersOnUI.add(new OnReadyListener<MVUserLogin>() {
                    @Override
                    public void onReady(MVUserLogin userLogin) {
                        if (userLogin.status != MVServerStatusConstants.OK) {
                            // Dialogs are skipped once the screen is finishing, because showing
                            // one on a closing activity can fail; the button is still restored
                            // either way.
                            if (!getActivity().isFinishing()) {
                                AlertDialog.Builder dialog;

                                // AUTH_LOGIN maps to the invalid-password message, NETWORK to the
                                // no-internet message, and any other non-OK status to a generic
                                // error.
                                switch (userLogin.status) {
                                    case AUTH_LOGIN:
                                        dialog = new AlertDialog.Builder(getActivity());
                                        dialog.setTitle(getString(R.string.LoginTitle));
                                        dialog.setMessage(getString(R.string.LoginInvalidPassword));
                                        dialog.setNegativeButton(R.string.ok, null);
                                        dialog.show();
                                        break;
                                    case NETWORK:
                                        dialog = new AlertDialog.Builder(getActivity());
                                        dialog.setTitle(getString(R.string.LoginTitle));
                                        dialog.setMessage(R.string.AlertErrorNoInternet);
                                        dialog.setNegativeButton(R.string.ok, null);
                                        dialog.show();
                                        break;
                                    default:
                                        dialog = new AlertDialog.Builder(getActivity());
                                        dialog.setTitle(getString(R.string.LoginTitle));
                                        dialog.setMessage(R.string.AlertErrorUnknown);
                                        dialog.setNegativeButton(R.string.ok, null);
                                        dialog.show();
                                        break;
                                }
                            }

                            cmdLogin.setVisibility(View.VISIBLE);
                            vwBusy.setVisibility(View.GONE);

                            return;
                        }

                        // Login
                        ApplicationEx.getInstance().login(userLogin);

                        // Synchronize data
                        MVUserSync userSync = new MVUserSync();
                        // The caller only gets RESULT_OK after the sync completes, and this
                        // listener finishes the screen without checking the sync status.
                        userSync.OnBusyListenersOnUI.add(new OnReadyListener<MVUserSync>() {
                            @Override
                            public void onReady(MVUserSync userSync) {
                                // Done
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                        // The sync starts only after its listener is registered, so its completion
                        // cannot be missed; the same order holds for userLogin below.
                        userSync.go();
                    }
                });

                userLogin.go();
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        vwContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();
            }
        });

        TextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // One watcher is shared by both fields and rereads both each time, so editing
                // either field updates the button.
                cmdLogin.setEnabled(!StringUtils.isEmpty(txtUser.getText()) && !StringUtils.isEmpty(txtPassword.getText()));
            }
        };
        txtUser.addTextChangedListener(watcher);
        txtPassword.addTextChangedListener(watcher);

        lblForgottenPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is started without asking for a result, so a completed reset returns
                // here and leaves the login screen open.
                Intent activityForgottenPassword = new Intent(getActivity(), ActivityForgottenPassword.class);
                startActivity(activityForgottenPassword);
            }
        });

        lblPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String locator;
                List<NameValuePair> params;

                params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("agent", "mobileview"));
                params.add(new BasicNameValuePair("platform", "android"));
                params.add(new BasicNameValuePair("lang", MVUser.getPreferredLanguage()));
                // The query parameters are URL-encoded as UTF-8 and appended after '?', giving
                // agent=mobileview&platform=android&lang= followed by the preferred language.
                locator = String.format("%s?%s", "https://app.example/privacyPolicy.php", URLEncodedUtils.format(params, "UTF-8"));

                // ACTION_VIEW hands the address to whichever app handles web links.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(locator)));
            }
        });
    }

    private void dismissKeyboard() {
        // The hide request is sent for each field's window token; tapping the background content
        // area calls this method.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtUser.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);
    }

    /**
     * Checks the input in order and stops at the first problem with an alert: a missing user name,
     * a malformed email or quoted email, a malformed phone number, and then a missing password.
     * Returns true only when every check passes.
     */
    private boolean validate() {
        String user = String.valueOf(txtUser.getText());

        if (StringUtils.isEmpty(user)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(R.string.EntryMissingUsername);
            dialog.setNegativeButton(R.string.ok, null);
            dialog.show();
            return false;
        }

        if (user.contains("@")) {
            if (StringEx.isValidEmail(user) == false) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(R.string.EntryFormatInvalidEmail);
                dialog.setNegativeButton(R.string.ok, null);
                dialog.show();
                return false;
            }
        } else if (user.contains("\"")) {
            // Each quote is swapped for '@' before checking, matching how the click handler builds
            // the email it sends.
            if (StringEx.isValidEmail(user.replace("\"", "@")) == false) {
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

        if (StringUtils.isEmpty(txtPassword.getText())) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(R.string.EntryMissingPassword);
            dialog.setNegativeButton(R.string.ok, null);
            dialog.show();
            return false;
        }

        return true;
    }
}
