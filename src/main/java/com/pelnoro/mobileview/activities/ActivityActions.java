/*
 * Plays an action inside an MVWebView and shows page names as a centred, theme-coloured action-bar
 * title. The action is looked up in the database on every getObject() call, using the entry and
 * company ids from the intent extras. When the web view reports it is done, a user sync runs, and
 * once it returns the activity finishes with RESULT_OK. Leaving the page finishes it with
 * RESULT_CANCELED instead. reloadTheme must run before reloadData, because the title label lives
 * in the custom action-bar view that reloadTheme installs.
 */
package com.pelnoro.mobileview.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.controls.MVWebView;
import com.pelnoro.mobileview.server.MVUserSync;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVAction;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.shared.objects.ActionBarActivityEx;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.SpannableStringEx;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class ActivityActions extends ActionBarActivityEx
{
	// Constants
	private static final boolean isLocalState = false;
	// Extras
	public static final String EXTRA_ENTRYID = "entryid";
	public static final String EXTRA_COMPANYID = "companyid";
	// Controls
	protected TextView lblTitle;
	protected MVWebView webView;
	// State
	protected String title;


	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Layout
		setContentView(R.layout.activity_publish_player);

		// Controls
		this.webView = (MVWebView) findViewById(R.id.webView);

		// Init
		this.webView.setOnMVWebViewListener(new MVWebView.OnMVWebViewListener() {
			private boolean isRendered = false;
			private boolean isPendingState = false;

			@Override
			public void onInit(final MVWebView view)
			{
			}

			@Override
			public void onPage(final MVWebView view, final String url)
			{
				// Set title
				if (!StringUtils.isEmpty(url) && !"undefined".equals(url))
				{
					// The reported page name becomes the title only when it is non-empty and not
					// the literal "undefined"; otherwise the previous title stays.
					ActivityActions.this.title = url;
					reloadTitle();
				}
			}

			@Override
			public void onRender(final MVWebView view)
			{
				isRendered = true;
			}

			@Override
			public void onDone(final MVWebView view)
			{
				// Call sync
				final MVUserSync request = new MVUserSync();
				// Events
				request.OnBusyListenersOnUI.add(new OnReadyListener<MVUserSync>() {
					@Override
					public void onReady(MVUserSync object)
					{
						// Done
						setResult(Activity.RESULT_OK);
						// The activity finishes only after the sync's ready listener fires, so the
						// caller sees RESULT_OK after the sync has returned.
						finish();
					}
				});
				request.setMinimumDuration(1000);
				request.go();
			}

			@Override
			public void onLeave(final MVWebView view)
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}

			@Override
			public void onState(final MVWebView view, final String state)
			{
			}

			private File getInstanceFile()
			{
				return ApplicationEx.getInstance().getFile(String
						.format("/data/actions/%d/state.dat", ActivityActions.this.getObject().actionID));
			}
		});
		// Order matters: reloadData calls reloadTitle, which searches the custom view that
		// reloadTheme sets. With the calls reversed there would be no custom view to search.
		reloadTheme();
		reloadData();
	}


	// Properties
	public MVAction getObject()
	{
		// Re-queried on each call with no caching; a missing extra is read as 0.
		return MVDatabase.getInstance().getActionForID( //
				getIntent().getLongExtra(EXTRA_ENTRYID, 0), //
				getIntent().getLongExtra(EXTRA_COMPANYID, 0));
	}

	public String getUrl()
	{
		return getObject().getUrlForPlay();
	}


	// Data
	private void reloadData()
	{
		// Title
		this.title = getObject().name;
		reloadTitle();

		// Webview
		webView.loadUrl(getUrl());
	}

	// Utils
	private void reloadTitle()
	{
		final MVCompanyTheme theme = MVCompanyTheme.getCurrent();
		final ActionBar actionBar = getSupportActionBar();

		// Looked up again on every call because the label belongs to the custom view installed by
		// reloadTheme.
		lblTitle = (TextView) actionBar.getCustomView().findViewById(R.id.lblTitle);
		// An empty title falls back to the ActionsPlayerTitle string. Both texts are coloured with
		// the theme's icon colour.
		if (!StringUtils.isEmpty(this.title))
			lblTitle.setText(SpannableStringEx.getColorText(title, theme.getIconColor()));
		else
			lblTitle.setText(SpannableStringEx.getColorText(R.string.ActionsPlayerTitle, theme.getIconColor()));
	}

	public void reloadTheme()
	{
		final MVCompanyTheme theme = MVCompanyTheme.getCurrent();

		// Theme
		final ActionBar actionBar = getSupportActionBar();

		actionBar.setBackgroundDrawable(new ColorDrawable(theme.getColor1()));
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		// A black icon colour gives a black status bar and the black menu icon. Any other icon
		// colour uses Color1 for the status bar and the white menu icon.
		if (theme.getIconColor() == Color.BLACK)
			setStatusBarColor(Color.BLACK);
		else
			setStatusBarColor(theme.getColor1());

		if (theme.getIconColor() == Color.BLACK)
			actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
		else
			actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);

		// setDisplayOptions with a single flag replaces the whole option set, so afterwards only
		// the custom view is shown, whatever the earlier flag calls set.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar_centered_title);
	}
}
