/*
 * Runs a server-hosted web page in MVWebView to fill in a publish template. The page URL is built
 * from the Intent's company, group and template IDs, the user and device identifiers and the
 * template's edit page, falling back to a default page. Web view events drive the activity: page
 * titles update the action bar, onLeave closes with RESULT_CANCELED, and onDone runs a user sync
 * and closes with RESULT_OK. Back is passed to the page's script, so the activity closes only when
 * the page reports done or leave.
 */
package com.pelnoro.mobileview.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.controls.MVWebView;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.server.MVUserSync;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVPubTemplate;
import com.pelnoro.mobileview.structure.MVUser;
import com.pelnoro.shared.objects.ActionBarActivityEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.SpannableStringEx;
import com.pelnoro.shared.objects.StringEx;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ActivityPublishPlayer extends ActionBarActivityEx
{
    /**
     * Holds the page. Activity results are also forwarded to it, so that it receives results of
     * activities it starts.
     */
    protected MVWebView webView;
    /**
     * Last usable title reported by the page. It stays null until then, which makes reloadTitle
     * show the "Publish" string.
     */
    protected String title;

	public static final String EXTRA_GROUPID = "groupid";
    public static final String EXTRA_COMPANYID = "companyid";
    public static final String EXTRA_TEMPLATEID = "templateid";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, is passed on to the web view.
        this.webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_publish_player);

        this.webView = (MVWebView)this.findViewById(R.id.webView);
        this.webView.setActivity(this);
        this.webView.setOnMVWebViewListener(new MVWebView.OnMVWebViewListener() {
            @Override
            public void onInit(MVWebView sender)
            {

            }

            @Override
            public void onRender(MVWebView sender)
            {

            }

            @Override
            public void onPage(MVWebView sender, String title)
            {
                // Empty titles and the literal "undefined" are ignored, so the previous title
                // remains.
                if (!StringUtils.isEmpty(title) && !"undefined".equals(title))
                {
                    ActivityPublishPlayer.this.title = title;
                    ActivityPublishPlayer.this.reloadTitle();
                }
            }

            @Override
            public void onState(MVWebView mvWebView, String state)
            {

            }

            @Override
            public void onDone(MVWebView sender)
            {
                // The sync is posted to the UI thread with 1000 as the second argument. The
                // activity finishes with RESULT_OK only once the sync's listener reports ready.
                ApplicationEx.runOnUIThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            MVUserSync sync = new MVUserSync();
                            sync.OnBusyListenersOnUI.add(new OnReadyListener<MVUserSync>() {

                                    @Override
                                    public void onReady(MVUserSync sender)
                                    {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });

                            sync.go();
                        }
                    }, 1000);
            }

            @Override
            public void onLeave(MVWebView webView)
            {
                // Leaving from the page cancels, so a calling screen that only reacts to RESULT_OK
                // stays open.
                ActivityPublishPlayer.this.setResult(RESULT_CANCELED);
                ActivityPublishPlayer.this.finish();
            }
        });

        this.reloadTheme();
        this.reloadData();
    }

    /**
     * Looks the template up again on each call, by the template and company IDs from the Intent. A
     * missing extra is queried as ID 0.
     */
    public MVPubTemplate getObject()
    {
        return MVDatabase.getInstance().getPubTemplateForID(this.getIntent().getLongExtra(EXTRA_TEMPLATEID, 0),
                                                            this.getIntent().getLongExtra(EXTRA_COMPANYID, 0));
    }

    /**
     * Form-encodes the IDs, language, fixed API version and user/device identifiers as UTF-8 query
     * parameters, then appends them to host plus page. The separator is "&" when the page already
     * contains "?", and "?" otherwise. For example, the page "/edit.php?x=1" gives host +
     * "/edit.php?x=1&cid=…". An empty editURL uses the default quicknote page.
     */
    public String getUrl()
    {
        List<NameValuePair> queryParameters = new ArrayList<>();

        queryParameters.add(new BasicNameValuePair("cid", String.valueOf(this.getIntent().getLongExtra(EXTRA_COMPANYID, 0))));
        queryParameters.add(new BasicNameValuePair("mvPlaylistGroupID", String.valueOf(this.getIntent().getLongExtra(EXTRA_GROUPID, 0))));
        queryParameters.add(new BasicNameValuePair("templateID", String.valueOf(this.getIntent().getLongExtra(EXTRA_TEMPLATEID, 0))));
        queryParameters.add(new BasicNameValuePair("lang", MVUser.getPreferredLanguage()));
        queryParameters.add(new BasicNameValuePair("APIVersion", "1.0"));
        queryParameters.add(new BasicNameValuePair("UDID", ApplicationEx.getInstance().getUDID()));
        queryParameters.add(new BasicNameValuePair("UID", String.valueOf(ApplicationEx.getInstance().getCurrentUserID())));
        queryParameters.add(new BasicNameValuePair("uniqueHash", ApplicationEx.getInstance().getUniqueHash()));
        String parameters = URLEncodedUtils.format(queryParameters, "UTF-8");

        String editUrl = this.getObject().editURL;
        String page = StringUtils.isEmpty(editUrl) ? "/common/public/ippapps/quicknote.php" : editUrl;
        page = StringEx.addPrefix(page, "/");

        return String.format("%s%s%s%s", ApplicationEx.getInstance().getServerHost(), page, page.contains("?") ? "&" : "?", parameters);
    }

    /**
     * Loads the page once from onCreate. The URL depends only on the Intent and the current
     * application state.
     */
    private void reloadData()
    {
        this.webView.loadUrl(this.getUrl());
    }

    /**
     * Back does not call super. It calls the page's onBackPressed function, which decides whether
     * to report leave.
     */
    @Override
    public void onBackPressed()
    {
        this.webView.loadUrl("javascript:onBackPressed()");
    }

    /**
     * Colors the title with the template's theme rather than the company's. It depends on
     * reloadTheme having installed the custom title view, so it must not run before onCreate calls
     * reloadTheme.
     */
    private void reloadTitle()
    {
        ActionBar supportActionBar = this.getSupportActionBar();

        MVCompanyTheme theme = MVCompanyTheme.getFor(this.getObject());
        MVDatabase.getInstance().getCompanyForID(ApplicationEx.getInstance().getCurrentCompanyID());

        TextView lblTitle = (TextView)supportActionBar.getCustomView().findViewById(R.id.lblTitle);
        if (!StringUtils.isEmpty(title))
        {
            lblTitle.setText(SpannableStringEx.getColorText(title, theme.getIconColor()));
        }
        else
        {
            lblTitle.setText(SpannableStringEx.getColorText(R.string.Publish, theme.getIconColor()));
        }
    }

    /**
     * Same styling as the groups screen. The custom centered title view set here is also the one
     * reloadTitle later writes to.
     */
    public void reloadTheme()
    {
        MVCompanyTheme theme = MVCompanyTheme.getFor(MVDatabase.getInstance().getCompanyForID(ApplicationEx.getInstance().getCurrentCompanyID()));

        ActionBar supportActionBar = this.getSupportActionBar();
        supportActionBar.setBackgroundDrawable(new ColorDrawable(theme.getColor1()));
        supportActionBar.setDisplayShowCustomEnabled(false);
        supportActionBar.setDisplayShowTitleEnabled(true);
        this.setStatusBarColor(theme.getIconColor() == Color.BLACK ? Color.BLACK : theme.getColor1());

        if (theme.getIconColor() == Color.BLACK)
        {
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }
        else
        {
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        }

        supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        supportActionBar.setCustomView(R.layout.actionbar_centered_title);

        TextView lblTitle = (TextView)supportActionBar.getCustomView().findViewById(R.id.lblTitle);
        lblTitle.setText(SpannableStringEx.getColorText(R.string.Publish, theme.getIconColor()));
    }
}
