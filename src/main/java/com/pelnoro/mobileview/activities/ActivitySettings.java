/*
 * Runs the settings screen and the account actions it offers. A static reference to the live
 * screen lets preference code call the do... methods. That reference is set in onCreate and
 * cleared in onDestroy only while it still points at this screen. Removing accounts is a chain of
 * callbacks on the UI thread: a disconnect job, then a full sync, then either a logout that
 * replaces the task with the intro screen, or a return to the settings. Beta builds also start a
 * shake detector in onResume and stop it in onPause.
 */
package com.pelnoro.mobileview.activities;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.controls.AccountListView;
import com.pelnoro.mobileview.fragment.RemoveAccountsFragment;
import com.pelnoro.mobileview.fragment.SettingsFragment;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVCacheClear;
import com.pelnoro.mobileview.server.MVServerStatusConstants;
import com.pelnoro.mobileview.server.MVUserDisconnects;
import com.pelnoro.mobileview.server.MVUserLogout;
import com.pelnoro.mobileview.server.MVUserSync;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.shared.objects.ActionBarActivityEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.SharedPreferencesEx;
import com.pelnoro.shared.objects.SpannableStringEx;
import com.pelnoro.shared.objects.ToastEx;
import com.squareup.seismic.ShakeDetector;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows SettingsFragment and does the actions its preferences call through getInstance(). Removing
 * accounts swaps in RemoveAccountsFragment with a remove button below it; Back returns to the
 * settings.
 */
public class ActivitySettings extends ActionBarActivityEx
{
    /**
     * Held between onCreate and onDestroy; a newer screen created before this one is destroyed
     * takes over the reference.
     */
    private static ActivitySettings instance;

    private static final String TAG_SETTINGS = "settings";
    private static final String TAG_REMOVE_ACCOUNTS = "removeAccounts";

    private final int ACTIVITY_REQUEST_CONNECT = 1;

    protected Button cmdRemoveAccounts;
    protected SettingsFragment settingsFragment;
    protected RemoveAccountsFragment removeAccountsFragment;
    protected ShakeDetector shakeDetector;

    /**
     * The settings screen being shown, or null when there is none.
     */
    public static ActivitySettings getInstance()
    {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        this.setContentView(R.layout.activity_settings);

        this.cmdRemoveAccounts = (Button)this.findViewById(R.id.cmdRemoveAccounts);
        this.cmdRemoveAccounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                removeSelectedAccounts();
            }
        });

        // The framework fragment manager, because SettingsFragment is a platform PreferenceFragment.
        // Fragments restored after a configuration change are found again by tag.
        FragmentManager manager = this.getFragmentManager();
        this.settingsFragment = (SettingsFragment)manager.findFragmentByTag(TAG_SETTINGS);
        // Null only on a first start; adding the fragment after a configuration change as well
        // would stack a second copy in vwContent.
        if (this.settingsFragment == null)
        {
            this.settingsFragment = new SettingsFragment();
            manager.beginTransaction().add(R.id.vwContent, this.settingsFragment, TAG_SETTINGS).commit();
        }
        this.removeAccountsFragment = (RemoveAccountsFragment)manager.findFragmentByTag(TAG_REMOVE_ACCOUNTS);
        // After a restore the remove button is shown again only if the account removal fragment
        // came back too.
        this.cmdRemoveAccounts.setVisibility(this.removeAccountsFragment != null ? View.VISIBLE : View.GONE);

        // Only beta builds offer the test crash on a shake.
        if (ApplicationEx.getInstance().isBeta())
        {
            // SettingsFragment is the shake listener; the detector is built only here, so on
            // non-beta builds the resume and pause checks skip it.
            this.shakeDetector = new ShakeDetector(this.settingsFragment);
        }

        this.reloadTheme();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (this.shakeDetector != null)
        {
            // Listening starts on resume and stops in onPause, so the sensor is used only while
            // the screen is in front.
            this.shakeDetector.start((SensorManager)this.getSystemService(SENSOR_SERVICE));
        }
    }

    @Override
    protected void onPause()
    {
        if (this.shakeDetector != null)
        {
            this.shakeDetector.stop();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Another settings screen may already have replaced the reference in its onCreate;
        // clearing it then would hide that screen from preference code.
        if (instance == this)
        {
            instance = null;
        }

        super.onDestroy();
    }

    /**
     * The user's companies, and a button that connects another one through ActivityConnect.
     */
    public void doShowManageAccount()
    {
        // No parent is passed because the dialog supplies the container through setView.
        View view = this.getLayoutInflater().inflate(R.layout.manage_accounts, null);
        AccountListView lvwAccounts = (AccountListView)view.findViewById(R.id.lvwAccounts);
        // The current company is marked as selected in the list.
        lvwAccounts.setSelectedObject(MVCompany.getCurrent());
        lvwAccounts.setAdapter(lvwAccounts.new Adapter(this, MVDatabase.getInstance().getCompaniesForUserID(ApplicationEx.getInstance().getCurrentUserID())));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ManageAccountsTitle);
        builder.setView(view);
        builder.setPositiveButton(R.string.ManageAccountsConnect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(getActivity(), ActivityConnect.class);
                ActivitySettings.this.startActivityForResult(intent, ACTIVITY_REQUEST_CONNECT);
            }
        });
        // OK only closes the dialog; the list is read-only here.
        builder.setNegativeButton(R.string.ok, null);
        builder.show();
    }

    public void doShowRemoveAccounts()
    {
        // A second call while removal is showing does nothing, so two removal fragments can never
        // share vwContent.
        if (this.removeAccountsFragment != null)
        {
            return;
        }

        this.removeAccountsFragment = new RemoveAccountsFragment();
        // The settings fragment is hidden, not removed, so closeRemoveAccounts can show it again
        // with its state intact.
        this.getFragmentManager().beginTransaction().hide(this.settingsFragment).add(R.id.vwContent, this.removeAccountsFragment, TAG_REMOVE_ACCOUNTS).commit();
        this.cmdRemoveAccounts.setVisibility(View.VISIBLE);
    }

    private void closeRemoveAccounts()
    {
        // Needs an open removal fragment; onBackPressed checks this, and the sync callback runs
        // only after a removal started from that screen's button.
        this.getFragmentManager().beginTransaction().remove(this.removeAccountsFragment).show(this.settingsFragment).commit();
        this.removeAccountsFragment = null;
        this.cmdRemoveAccounts.setVisibility(View.GONE);
    }

    /**
     * Disconnects the checked companies, then runs a full sync. With no company left the user is
     * logged out, as MVUserLogout does, and the intro opens.
     */
    private void removeSelectedAccounts()
    {
        ArrayList<Long> companyIDs = new ArrayList<>();
        for (MVCompany company : this.removeAccountsFragment.getSelectedCompanies())
        {
            companyIDs.add(company.companyID);
        }

        // With nothing checked no job starts and the button stays enabled.
        if (companyIDs.size() == 0)
        {
            return;
        }

        // Disabled so a second removal cannot start while the jobs run; only the sync callback
        // enables it again.
        this.cmdRemoveAccounts.setEnabled(false);

        MVUserDisconnects disconnects = new MVUserDisconnects();
        disconnects.companyIDs = companyIDs;
        disconnects.OnBusyListenersOnUI.add(new OnReadyListener<MVUserDisconnects>() {
            @Override
            public void onReady(MVUserDisconnects job)
            {
                // A failed disconnect shows a toast but still syncs, so the local list matches the
                // server afterwards; NETWORK gets the no-internet message, and any other status
                // gets the generic one.
                if (job.status != MVServerStatusConstants.OK)
                {
                    ToastEx.showText(job.status == MVServerStatusConstants.NETWORK ? R.string.AlertErrorNoInternet : R.string.AlertErrorUnknown);
                }

                // Each disconnect has set a full sync, so this sync drops the removed companies.
                MVUserSync sync = new MVUserSync();
                sync.OnBusyListenersOnUI.add(new OnReadyListener<MVUserSync>() {
                    @Override
                    public void onReady(MVUserSync sync)
                    {
                        cmdRemoveAccounts.setEnabled(true);

                        // Whether any company is left is read from the local database after the
                        // sync, not from the job's result.
                        if (MVDatabase.getInstance().getCompaniesForUserID(ApplicationEx.getInstance().getCurrentUserID()).size() == 0)
                        {
                            // The logout finishes this screen, so the removal fragment is left in
                            // place instead of being closed.
                            logout();
                            return;
                        }

                        closeRemoveAccounts();
                    }
                });
                sync.go();
            }
        });
        disconnects.go();
    }

    private void logout()
    {
        MVUserLogout logout = new MVUserLogout();
        logout.OnBusyListenersOnUI.add(new OnReadyListener<MVUserLogout>() {
            @Override
            public void onReady(MVUserLogout job)
            {
                // ActivityMain lies below this screen, so the whole task is closed before the
                // intro opens.
                finishAffinity();

                Intent intent = new Intent(getActivity(), ActivityIntro.class);
                startActivity(intent);
            }
        });
        logout.go();
    }

    public void doClearCache()
    {
        // The job runs asynchronously; the toast appears only when it reports back on the UI
        // thread.
        MVCacheClear clear = new MVCacheClear();
        clear.OnBusyListenersOnUI.add(new OnReadyListener<MVCacheClear>() {
            @Override
            public void onReady(MVCacheClear job)
            {
                ToastEx.showText(R.string.ClearCacheDone);
            }
        });
        clear.go();
    }

    /**
     * Edits the SERVER preference that ApplicationEx.getServerHost reads. An empty entry removes
     * it, so R.string.server_host is used again.
     */
    public void doDebugServer()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.DebugServerTitle);

        final EditText txtServer = new EditText(builder.getContext());
        // The URI variation gives a keyboard suited to typing a host.
        txtServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        txtServer.setHint(R.string.server_host);
        // With no stored override the field is empty, and the hint shows the default host.
        txtServer.setText(SharedPreferencesEx.getString("SERVER", null));
        builder.setView(txtServer);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Whitespace around the entry is trimmed, so " host " is stored as "host", and an
                // entry of only spaces counts as empty.
                SharedPreferencesEx.putString("SERVER", StringUtils.trimToNull(String.valueOf(txtServer.getText())));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Back leaves the account removal first; only the settings themselves close the screen.
     */
    @Override
    public void onBackPressed()
    {
        if (this.removeAccountsFragment != null)
        {
            this.closeRemoveAccounts();
            return;
        }

        super.onBackPressed();
    }

    public void reloadTheme()
    {
        // The theme comes from ApplicationEx's current company, as in the other themed screens.
        MVCompanyTheme theme = MVCompanyTheme.getFor(MVDatabase.getInstance().getCompanyForID(ApplicationEx.getInstance().getCurrentCompanyID()));

        ActionBar supportActionBar = this.getSupportActionBar();
        supportActionBar.setBackgroundDrawable(new ColorDrawable(theme.getColor1()));
        // With black icons the status bar is black; with any other icon colour it takes color1,
        // the colour of the action bar.
        this.setStatusBarColor(theme.getIconColor() == Color.BLACK ? Color.BLACK : theme.getColor1());

        // Only the custom view is kept, so the centered title replaces the default one.
        supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        supportActionBar.setCustomView(R.layout.actionbar_centered_title);

        TextView lblTitle = (TextView)supportActionBar.getCustomView().findViewById(R.id.lblTitle);
        lblTitle.setText(SpannableStringEx.getColorText(R.string.SettingsTitle, theme.getIconColor()));
    }
}
