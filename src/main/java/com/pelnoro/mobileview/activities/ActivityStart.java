/*
 * Runs a four-page activation wizard in a pager that cannot be swiped: the user enters an
 * activation code, then an email or phone number, then a password, and finally confirms, which
 * closes the activity with RESULT_OK. The inner Adapter builds each page's view once, caches it,
 * and wires the page's button to a server request. That request's listener either shows an error
 * dialog or calls scrollForward. Before moving on, scrollForward refreshes the next page's text
 * from the current activationCode object. The request fields therefore carry state from page to
 * page, so the pages must run in order: page 3 reads the contact details left by page 2's request.
 */
package com.pelnoro.mobileview.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.actions.MVUserForgottenPasswordAction;
import com.pelnoro.mobileview.cells.StartActivateView;
import com.pelnoro.mobileview.controls.LockableViewPager;
import com.pelnoro.mobileview.controls.UserNameEditText;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.server.MVActivationCode;
import com.pelnoro.mobileview.server.MVServerStatusConstants;
import com.pelnoro.mobileview.server.MVUserConnect;
import com.pelnoro.mobileview.server.MVUserForgottenPassword;
import com.pelnoro.mobileview.server.MVUserLogin;
import com.pelnoro.mobileview.server.MVUserRegistration;
import com.pelnoro.mobileview.server.MVUserSync;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.shared.objects.ActivityEx;
import com.pelnoro.shared.objects.InputMethodManagerEx;
import com.pelnoro.shared.objects.OnReadyListener;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Host activity of the wizard; ActivityConnect is tested for in several callbacks to choose
 * different text and a different path after page 2.
 */
public class ActivityStart extends ActivityEx {

    /**
     * Outer frame; tapping any part of it that no child handles hides the soft keyboard.
     */
    protected FrameLayout vwContainer;
    /**
     * Pager holding the four pages; swiping is locked in onCreate, so only scrollForward and
     * onBackPressed change the page.
     */
    protected LockableViewPager vwPager;

    /**
     * Last activation request sent, from page 1 or page 2; each button press replaces it. Pages
     * 2–4 read its server-filled fields: suggestedInput, companyName and the contact details.
     */
    protected MVActivationCode activationCode;
    /**
     * Registration request built on page 3 from activationCode's contact details plus the typed
     * password.
     */
    protected MVUserRegistration userRegistration;
    /**
     * Login request sent after registration; the forgotten-password dialog also reads its contact
     * fields.
     */
    protected MVUserLogin userLogin;
    /**
     * Connect request that links the user to the activation token; it is sent either after page 2
     * (ActivityConnect) or after login on page 3.
     */
    protected MVUserConnect userConnect;

    /**
     * Pager adapter for the fixed page ids given to it; it also owns the navigation helper
     * scrollForward and the per-page refresh logic.
     */
    public class Adapter extends PagerAdapter {

        /**
         * Page ids in display order; reloadData supplies 1–4, so for now an id equals its position
         * plus one.
         */
        private ArrayList<Long> pages;
        /**
         * View cache parallel to pages; null means the page has not been built yet.
         */
        private List<StartActivateView> views;
        private EnumSet<MVActivationCode.PLAYActivationInputConstants> initializedInputs = EnumSet.noneOf(MVActivationCode.PLAYActivationInputConstants.class);

        /**
         * The data list is kept by reference, not copied.
         */
        public Adapter(ArrayList<Long> data) {
            pages = data;
            views = new ArrayList<>();
            // Pre-filling with nulls gives every position a slot, because List.set in
            // instantiateItem would throw IndexOutOfBoundsException on a shorter list.
            for (int i = 0; i < pages.size(); ++i)
                views.add(null);
        }

        /**
         * Page count is fixed at construction; the pager never sees pages added or removed.
         */
        @Override
        public int getCount() {
            return pages.size();
        }

        /**
         * Updates an already-built page's text from the current activationCode before it is shown.
         * Example: moving from position 1 to 2 calls refreshItem(2), which fills page id 3's
         * label.
         */
        public void refreshItem(int position) {
            // Guards the step past the last page: with four pages, refreshItem(4) returns because
            // 4 >= views.size().
            if (position >= views.size())
                return;

            // May be null if the page was never instantiated. The offscreen limit of 2 set in
            // onCreate makes the pager build pages up to two positions ahead, so the next page is
            // normally cached.
            StartActivateView vwDataHolder = views.get(position);
            switch (pages.get(position).intValue()) {
                // The code page has nothing that depends on server data.
                case 1:
                    break;

                case 2:
                    // Adapts the contact page to the input kind the server suggested for this
                    // code. UNDEFINED accepts every user-name kind; EMAIL or PHONENUMBER restricts
                    // the field to that one kind.
                    switch (activationCode.suggestedInput) {
                        case UNDEFINED:
                            vwDataHolder.lblText.setText(R.string.Activate2Text0);
                            vwDataHolder.txtUser.setHint(R.string.Activate2Hint0);
                            vwDataHolder.txtUser.setAllowedKinds(EnumSet.allOf(UserNameEditText.UserNameKindMaskConstants.class));
                            break;

                        case EMAIL:
                            vwDataHolder.lblText.setText(R.string.Activate2Text1);
                            vwDataHolder.txtUser.setHint(R.string.Activate2Hint1);
                            vwDataHolder.txtUser.setAllowedKinds(EnumSet.of(UserNameEditText.UserNameKindMaskConstants.EMAIL));
                            break;

                        case PHONENUMBER:
                            vwDataHolder.lblText.setText(R.string.Activate2Text2);
                            vwDataHolder.txtUser.setHint(R.string.Activate2Hint2);
                            vwDataHolder.txtUser.setAllowedKinds(EnumSet.of(UserNameEditText.UserNameKindMaskConstants.PHONE));
                            break;
                    }
                    break;

                case 3:
                    // Joins two string resources with a blank line between them.
                    vwDataHolder.lblText.setText(String.format("%s\n\n%s", getString(R.string.Activate3Text0), getString(R.string.Activate3Text2)));
                    break;

                case 4:
                    // The final page has no input, so the keyboard is dismissed as it is shown.
                    InputMethodManagerEx.hide();
                    // With a company name, its text is formatted into one of two templates, chosen
                    // by whether the host is an ActivityConnect. Without one, a plain message is
                    // shown.
                    if (!StringUtils.isEmpty(activationCode.companyName)) {
                        if (getActivity() instanceof ActivityConnect)
                            vwDataHolder.lblText.setText(String.format(getString(R.string.Activate4Text2), activationCode.companyName));
                        else
                            vwDataHolder.lblText.setText(String.format(getString(R.string.Activate4Text1), activationCode.companyName));
                    } else
                        vwDataHolder.lblText.setText(R.string.Activate4Text0);
                    break;
            }
        }

        /**
         * Advances the pager one page with animation. It first refreshes the target page, so its
         * content is already correct while it slides in.
         */
        private void scrollForward() {
            int position = vwPager.getCurrentItem();
            // Only the contact page (id 2) needs the keyboard hidden before leaving, since its
            // field may still have focus.
            if (pages.get(position) != null)
                switch (pages.get(position).intValue()) {
                    case 2:
                        InputMethodManagerEx.hide(getActivity());
                        break;
                }

            // Uses the current item again, before the move, so the target is exactly one past the
            // page being left.
            refreshItem(vwPager.getCurrentItem() + 1);

            vwPager.setCurrentItem(vwPager.getCurrentItem() + 1, true);
        }

        /**
         * Builds a page only on first request and reuses the cached view afterwards. Typed text
         * and listeners therefore survive the pager destroying and re-instantiating the page.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            StartActivateView vwDataHolder = views.get(position);
            if (vwDataHolder == null) {
                vwDataHolder = new StartActivateView(container.getContext());
                // Tapping the page background dismisses the keyboard.
                vwDataHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManagerEx.hide(getActivity());
                    }
                });

                switch (pages.get(position).intValue()) {
                    // Code page: shows the code field, pre-filled from the launching intent's
                    // "code" extra when present.
                    case 1:

                        vwDataHolder.lblText.setText(R.string.Activate1Text);
                        vwDataHolder.txtCode.setHint(R.string.Activate1Hint);
                        vwDataHolder.txtCode.setVisibility(View.VISIBLE);
                        if (getIntent().hasExtra("code"))
                            vwDataHolder.txtCode.setText(getIntent().getStringExtra("code"));

                        vwDataHolder.cmdAction.setText(R.string.Activate1Action);
                        // Final copy so the anonymous listeners can reach this page's view.
                        final StartActivateView view1 = vwDataHolder;
                        vwDataHolder.cmdAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An empty field produces a prompt and no request.
                                if (StringUtils.isEmpty(view1.txtCode.getText())) {
                                    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                                    dlg.setMessage(R.string.EntryMissingCode);
                                    dlg.setPositiveButton(R.string.ok, null);
                                    dlg.show();
                                    return;
                                }

                                // Marks the button busy for the duration of the request; every
                                // exit path of the listener below clears it again.
                                view1.cmdAction.setBusy(true);
                                // Fresh request object per press, so a previous result's status
                                // and fields cannot leak into this attempt.
                                activationCode = new MVActivationCode();
                                activationCode.token = StringUtils.trim(String.valueOf(view1.txtCode.getText()));
                                // The listener receives the finished request and branches on its
                                // status.
                                activationCode.OnBusyListenersOnUI.add(new OnReadyListener<MVActivationCode>() {
                                    @Override
                                    public void onReady(MVActivationCode object) {
                                        // Any non-OK status shows a dialog: NETWORK gives
                                        // no-internet, DOES_NOT_EXIST an invalid code, and all
                                        // others a generic error. The user stays on this page.
                                        if (object.status != MVServerStatusConstants.OK) {
                                            switch (object.status) {
                                                case NETWORK: {
                                                    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                                                    dlg.setMessage(R.string.AlertErrorNoInternet);
                                                    dlg.setPositiveButton(R.string.ok, null);
                                                    dlg.show();
                                                }
                                                break;

                                                case DOES_NOT_EXIST: {
                                                    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                                                    dlg.setMessage(R.string.EntryInvalidCode);
                                                    dlg.setPositiveButton(R.string.ok, null);
                                                    dlg.show();
                                                }
                                                break;

                                                default: {
                                                    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                                                    dlg.setMessage(R.string.AlertErrorUnknown);
                                                    dlg.setPositiveButton(R.string.ok, null);
                                                    dlg.show();
                                                }
                                                break;
                                            }

                                            view1.cmdAction.setBusy(false);
                                            return;
                                        }

                                        // On success the wizard moves to the contact page, which
                                        // refreshItem adapts to the suggestedInput just returned.
                                        scrollForward();
                                        view1.cmdAction.setBusy(false);
                                    }
                                });
                                activationCode.go();
                            }
                        });
                        break;

                    // Contact page: pre-fills the user field from the intent's "email" extra, or
                    // else from "phonenumber"; email wins when both are present.
                    case 2:
                        vwDataHolder.txtUser.setVisibility(View.VISIBLE);
                        if (getIntent().hasExtra("email"))
                            vwDataHolder.txtUser.setText(getIntent().getStringExtra("email"));
                        else if (getIntent().hasExtra("phonenumber"))
                            vwDataHolder.txtUser.setText(getIntent().getStringExtra("phonenumber"));

                        vwDataHolder.cmdAction.setText(R.string.Activate2Action);
                        final StartActivateView view = vwDataHolder;
                        vwDataHolder.cmdAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Stops here if the view's own validation rejects the input.
                                if (!view.validate())
                                    return;

                                view.cmdAction.setBusy(true);
                                // Replacing activationCode drops the page-1 result. From here on,
                                // suggestedInput, companyName and the contact fields come from
                                // this second request.
                                activationCode = new MVActivationCode();
                                // Page 1's view sits at position 0 and stays cached in views, so
                                // its code field still holds the token typed there. The value is
                                // trimmed here, as page 1 sends it.
                                activationCode.token = StringUtils.trim(String.valueOf(views.get(0).txtCode.getText())); // Use original field's single value.
                                // Any kind other than EMAIL is sent as a phone number together
                                // with its country calling code. Only one of email and phone is
                                // set on the request.
                                if (view.txtUser.getKind() == UserNameEditText.UserNameKindMaskConstants.EMAIL)
                                    activationCode.email = view.txtUser.getText();
                                else {
                                    activationCode.phone = view.txtUser.getText();
                                    activationCode.countryPhoneCode = view.txtUser.getCountryCode();
                                }

                                activationCode.OnBusyListenersOnUI.add(new OnReadyListener<MVActivationCode>() {
                                    @Override
                                    public void onReady(MVActivationCode object) {
                                        if (object.status != MVServerStatusConstants.OK) {
                                            switch (object.status) {
                                                case NETWORK: {
                                                    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                                                    dlg.setMessage(R.string.AlertErrorNoInternet);
                                                    dlg.setPositiveButton(R.string.ok, null);
                                                    dlg.show();
                                                }
                                                break;

                                                case DOES_NOT_EXIST: {
                                                    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                                                    // The error text follows the kind that was sent: an
                                                    // email set on the request means the email was
                                                    // rejected, otherwise the phone was.
                                                    if (!StringUtils.isEmpty(activationCode.email))
                                                        dlg.setMessage(R.string.EntryInvalidEmail);
                                                    else
                                                        dlg.setMessage(R.string.EntryInvalidPhone);
                                                    dlg.setPositiveButton(R.string.ok, null);
                                                    dlg.show();
                                                }
                                                break;

                                                default: {
                                                    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                                                    dlg.setMessage(R.string.AlertErrorUnknown);
                                                    dlg.setPositiveButton(R.string.ok, null);
                                                    dlg.show();
                                                }
                                                break;
                                            }

                                            view.cmdAction.setBusy(false);
                                            return;
                                        }

                                        // An ActivityConnect host skips registration: it links the
                                        // user to the token immediately, then syncs data, then
                                        // advances.
                                        if (getActivity() instanceof ActivityConnect) {
                                            userConnect = new MVUserConnect();
                                            userConnect.token = activationCode.token;
                                            // Contact details come from the server-filled
                                            // activation result, not from the text typed into the
                                            // field.
                                            userConnect.email = object.email;
                                            userConnect.phone = object.phone;
                                            userConnect.countryPhoneCode = object.countryPhoneCode;
                                            userConnect.OnBusyListenersOnUI.add(new OnReadyListener<MVUserConnect>() {
                                                @Override
                                                public void onReady(MVUserConnect object) {
                                                    // Every connect failure is reported as a generic
                                                    // error and clears the busy state.
                                                    if (object.status != MVServerStatusConstants.OK) {
                                                        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                                                        dlg.setMessage(R.string.AlertErrorUnknown);
                                                        dlg.setPositiveButton(R.string.ok, null);
                                                        dlg.show();
                                                        view.cmdAction.setBusy(false);
                                                        return;
                                                    }

                                                    // Get data for new user:
                                                    MVDatabase.getInstance().setFullSyncRequired();
                                                    // The page advances once the sync listener fires;
                                                    // the sync status is not checked, so a failed sync
                                                    // still moves on.
                                                    final MVUserSync sync = new MVUserSync();
                                                    sync.OnBusyListenersOnUI.add(new OnReadyListener<MVUserSync>() {
                                                        @Override
                                                        @UiThread
                                                        public void onReady(MVUserSync object) {
                                                            scrollForward();
                                                        }
                                                    });
                                                    sync.go();
                                                }
                                            });
                                            userConnect.go();
                                        } else {
                                            // Other hosts move on to the password page to
                                            // register.
                                            scrollForward();
                                            view.cmdAction.setBusy(false);
                                        }
                                    }
                                });
                                activationCode.go();
                            }
                        });
                        break;

                    // Password page: shows two password fields, and the button reuses the final
                    // page's action label.
                    case 3:
                        vwDataHolder.txtPasswordRepeat.setHint(R.string.Activate3Hint1);
                        vwDataHolder.txtPassword.setHint(R.string.Activate3Hint0);
                        vwDataHolder.txtPasswordRepeat.setVisibility(View.VISIBLE);
                        vwDataHolder.txtPassword.setVisibility(View.VISIBLE);
                        vwDataHolder.cmdAction.setText(R.string.Activate4Action);
                        final StartActivateView view2 = vwDataHolder;
                        vwDataHolder.cmdAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Validation is left to the page view.
                                if (!view2.validate())
                                    return;

                                // Registration uses the contact and name fields the server filled
                                // into activationCode on page 2, so page 2 must have succeeded
                                // first.
                                userRegistration = new MVUserRegistration();
                                userRegistration.countryPhoneCode = activationCode.countryPhoneCode;
                                userRegistration.firstName = activationCode.firstName;
                                userRegistration.lastName = activationCode.lastName;
                                userRegistration.email = activationCode.email;
                                userRegistration.phone = activationCode.phone;
                                // The password is trimmed, so leading or trailing spaces are not
                                // part of it.
                                userRegistration.password = StringUtils.trim(String.valueOf(view2.txtPassword.getText()));
                                userRegistration.OnBusyListenersOnUI.add(new OnReadyListener<MVUserRegistration>() {
                                    @Override
                                    public void onReady(MVUserRegistration object) {
                                        // ALREADY_EXISTS still continues to login. An existing
                                        // account is then signed in with the password just typed,
                                        // and a wrong password surfaces below as AUTH_LOGIN.
                                        if (object.status != MVServerStatusConstants.OK && object.status != MVServerStatusConstants.ALREADY_EXISTS) {
                                            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                                            dlg.setMessage(R.string.AlertErrorUnknown);
                                            dlg.setPositiveButton(R.string.ok, null);
                                            dlg.show();
                                            return;
                                        }

                                        // Login credentials are copied from the registration
                                        // object the listener received.
                                        userLogin = new MVUserLogin();
                                        userLogin.email = object.email;
                                        userLogin.phone = object.phone;
                                        userLogin.countryPhoneCode = object.countryPhoneCode;
                                        userLogin.password = object.password;
                                        userLogin.OnBusyListenersOnUI.add(new OnReadyListener<MVUserLogin>() {
                                            @Override
                                            public void onReady(MVUserLogin object) {
                                                if (object.status != MVServerStatusConstants.OK) {
                                                    switch (object.status) {
                                                        // A rejected password offers a forgotten-password
                                                        // option. That opens a yes/no confirmation, and yes
                                                        // sends a reset for the login's email or phone.
                                                        case AUTH_LOGIN: {
                                                            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                                                            dlg.setMessage(R.string.EntryInvalidPassword);
                                                            dlg.setPositiveButton(R.string.ok, null);
                                                            dlg.setNegativeButton(R.string.cancel, null);
                                                            dlg.setNeutralButton(R.string.ForgottenPassword, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dlgInterface, int which) {
                                                                    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                                                                    dlg.setTitle(R.string.ResetPasswordTitle);
                                                                    dlg.setMessage(R.string.ResetPasswordBody);
                                                                    dlg.setNegativeButton(R.string.no, null);
                                                                    dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dlgInterface, int which) {
                                                                            MVUserForgottenPassword forgottenPassword = new MVUserForgottenPassword();
                                                                            forgottenPassword.email = userLogin.email;
                                                                            forgottenPassword.phone = userLogin.phone;
                                                                            forgottenPassword.countryPhoneCode = userLogin.countryPhoneCode;

                                                                            // The confirmation dialog is closed before the reset
                                                                            // action starts.
                                                                            dlgInterface.dismiss();
                                                                            MVUserForgottenPasswordAction.go(forgottenPassword, getActivity());
                                                                        }
                                                                    });
                                                                    dlg.show();
                                                                }
                                                            });
                                                            dlg.show();
                                                        }
                                                        break;

                                                        default: {
                                                            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                                                            dlg.setMessage(R.string.AlertErrorUnknown);
                                                            dlg.setPositiveButton(R.string.ok, null);
                                                            dlg.show();
                                                        }
                                                        break;
                                                    }

                                                    // On any login failure the user stays on the
                                                    // password page to retry.
                                                    return;
                                                }

                                                // The session is recorded before connecting, so the
                                                // connect and sync requests run after login
                                                // completes.
                                                ApplicationEx.getInstance().login(userLogin);
                                                userConnect = new MVUserConnect();
                                                // Reuses the token from activationCode, so the
                                                // account is linked to the code entered on page 1.
                                                userConnect.token = activationCode.token;
                                                userConnect.email = object.email;
                                                userConnect.phone = object.phone;
                                                userConnect.countryPhoneCode = object.countryPhoneCode;
                                                userConnect.OnBusyListenersOnUI.add(new OnReadyListener<MVUserConnect>() {
                                                    @Override
                                                    public void onReady(MVUserConnect object) {
                                                        // A connect failure shows a generic error and leaves
                                                        // the user on this page.
                                                        if (object.status != MVServerStatusConstants.OK) {
                                                            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                                                            dlg.setMessage(R.string.AlertErrorUnknown);
                                                            dlg.setPositiveButton(R.string.ok, null);
                                                            dlg.show();
                                                            view2.cmdAction.setBusy(false);
                                                            return;
                                                        }

                                                        // Get data for new user:
                                                        MVDatabase.getInstance().setFullSyncRequired();
                                                        final MVUserSync sync = new MVUserSync();
                                                        sync.OnBusyListenersOnUI.add(new OnReadyListener<MVUserSync>() {
                                                            @Override
                                                            @UiThread
                                                            public void onReady(MVUserSync object) {
                                                                // Advances to the final page once the sync listener
                                                                // fires, without checking the sync status.
                                                                scrollForward();
                                                            }
                                                        });
                                                        sync.go();
                                                    }
                                                });
                                                userConnect.go();
                                            }
                                        });
                                        userLogin.go();
                                    }
                                });
                                userRegistration.go();
                            }
                        });
                        break;

                    // Final page: shows a title, and its button ends the activity with RESULT_OK
                    // so the caller can tell the flow completed.
                    case 4:
                        vwDataHolder.lblTitle.setText(R.string.Activate4Title);
                        vwDataHolder.lblTitle.setVisibility(View.VISIBLE);
                        vwDataHolder.cmdAction.setText(R.string.Activate4Action);
                        vwDataHolder.cmdAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                        break;
                }

                views.set(position, vwDataHolder);
            }
            container.addView(vwDataHolder);
            return vwDataHolder;
        }

        /**
         * Only detaches the view; the cached instance in views is kept for reuse by
         * instantiateItem.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * instantiateItem returns the view itself as the page key, so identity comparison matches
         * them.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Sets up the pager and loads the four pages.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        vwContainer = (FrameLayout) findViewById(R.id.vwContainer);
        vwPager = (LockableViewPager) findViewById(R.id.vwPager);
        // Locked so the user cannot skip ahead past a step whose request has not succeeded.
        vwPager.setSwipeLocked(true);
        // Keeping two pages on each side alive lets scrollForward's refreshItem find the next page
        // already built.
        vwPager.setOffscreenPageLimit(2);

        vwContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManagerEx.hide(getActivity());
            }
        });

        // Must run after vwPager is assigned, since it sets the adapter on it.
        reloadData();
    }

    /**
     * Creates a fresh adapter with empty caches, so all typed input is discarded.
     */
    protected void reloadData() {
        // Initialize and assign views:
        ArrayList<Long> data = new ArrayList<>();
        // Page ids must stay in this order: page 2 reads the code field at position 0, and both
        // switches key on these values.
        data.add(1l);
        data.add(2l);
        data.add(3l);
        data.add(4l);
        vwPager.setAdapter(new Adapter(data));
    }

    /**
     * Steps back one page instead of leaving, until the first page is reached.
     */
    @Override
    public void onBackPressed() {
        // The keyboard is hidden first, so it does not stay open over the previous page.
        hideKeyboard();
        if (vwPager.getCurrentItem() > 0)
            vwPager.setCurrentItem(vwPager.getCurrentItem() - 1, true);
        else
            super.onBackPressed();
    }
}
