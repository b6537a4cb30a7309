/*
 * Shows the settings screen and removes the debug category unless the build is beta. Click
 * handlers are attached to action preferences looked up by key. Change password opens an
 * AlertDialog around MVChangePasswordDialog, validates the form locally, then sends an
 * MVUserPasswd request and reports its status with a toast. The other actions forward to
 * ActivitySettings, and hearShake offers a test crash when a shake is reported.
 */
package com.pelnoro.mobileview.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.activities.ActivitySettings;
import com.pelnoro.mobileview.dialogs.MVChangePasswordDialog;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.server.MVServerStatusConstants;
import com.pelnoro.mobileview.server.MVUserPasswd;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ToastEx;
import com.squareup.seismic.ShakeDetector;

public class SettingsFragment extends PreferenceFragment implements ShakeDetector.Listener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores in the file SharedPreferencesEx reads (getSharedPreferences(null)), so that
        // ServiceBackgroundSync sees the sync switches set here.
        getPreferenceManager().setSharedPreferencesName(null);
        addPreferencesFromResource(R.xml.preferences);

        // The category is removed before setupCustomActions runs. setupCustomAction skips any key
        // it cannot find.
        if (!ApplicationEx.getInstance().isBeta()) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.SettingsPreferenceScreen));
            preferenceScreen.removePreference((PreferenceCategory) findPreference(getString(R.string.SettingsPreferenceCategoryDebug)));
        }

        setupCustomActions();
    }

    private void setupCustomActions()
    {
        setupCustomAction("actionChangePassword", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.ChangePasswordTitle);
                // The form is built with the builder's themed context rather than the activity's.
                final MVChangePasswordDialog view = new MVChangePasswordDialog(builder.getContext());
                builder.setView(view);
                final DialogInterface.OnClickListener onChange = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        // A failed check has already shown its toast. Returning here leaves the
                        // dialog open with the typed values.
                        if (!view.validate())
                            return;

                        MVUserPasswd userPasswd = new MVUserPasswd();
                        userPasswd.oldpwd = view.getOldPassword();
                        userPasswd.newpwd = view.getNewPassword();

                        // NETWORK and AUTH_RIGHTS get their own toasts, and every other non-OK
                        // status gets the generic one; in all of these cases the dialog stays
                        // open. Only OK shows the success toast, hides the keyboard and closes the
                        // dialog.
                        userPasswd.OnBusyListenersOnUI.add(new OnReadyListener<MVUserPasswd>() {
                            public void onReady(MVUserPasswd obj) {
                                if (obj.status != MVServerStatusConstants.OK) {
                                    switch (obj.status) {
                                        case NETWORK:
                                            ToastEx.showText(R.string.AlertErrorNoInternet);
                                            break;
                                        case AUTH_RIGHTS:
                                            ToastEx.showText(R.string.ChangePasswordErrorInvalidPassword);
                                            break;
                                        default:
                                            ToastEx.showText(R.string.AlertErrorUnknown);
                                            break;
                                    }

                                    return;
                                }

                                ToastEx.showText(R.string.ChangePasswordSuccessBody);

                                view.hideKeyboard();
                                dialog.cancel();
                            }
                        });

                        // The outcome arrives through the listener added above, not as a return
                        // value.
                        userPasswd.go();
                    }
                };
                // Setting a positive button here makes AlertDialog create it. Once the dialog is
                // shown, its click is taken over below.
                builder.setPositiveButton(R.string.ChangePasswordButton, onChange);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        view.hideKeyboard();
                        dialog.cancel();
                    }
                });
                // getButton only returns the buttons after show(), so the override has to come
                // after this call.
                final AlertDialog dialog = builder.create();
                dialog.show();
                // The change button runs onChange itself, so the dialog stays open until the
                // change succeeds and a form that fails keeps what was typed.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onChange.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });

                return true;
            }
        });

        setupCustomAction("actionManageAccounts", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActivitySettings.getInstance().doShowManageAccount();

                return true;
            }
        });

        setupCustomAction("actionRemoveAccounts", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActivitySettings.getInstance().doShowRemoveAccounts();

                return true;
            }
        });

        setupCustomAction("preference_clear_cache", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActivitySettings.getInstance().doClearCache();

                return true;
            }
        });

        setupCustomAction("actionDebugServer", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActivitySettings.getInstance().doDebugServer();

                return true;
            }
        });
    }

    /**
     * A key with no matching preference is skipped without error. This covers actions absent from
     * the XML and any in a removed category.
     */
    private void setupCustomAction(String action, Preference.OnPreferenceClickListener listener)
    {
        Preference preference = findPreference(action);
        if (preference == null)
            return;
        preference.setOnPreferenceClickListener(listener);
    }

    @Override
    public void hearShake() {
        // Choosing yes throws a RuntimeException from the click handler. Nothing catches it there,
        // so the app crashes; choosing no just closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Avlusning");
        alert.setMessage("Vill du testa en krasch?");
        alert.setCancelable(true);
        alert.setNegativeButton(R.string.no, null);
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                throw new RuntimeException("This is a crash");
            }
        });
        alert.show();
    }
}
