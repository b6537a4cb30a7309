/*
 * Shows help text rendered from an HTML asset picked by the user's preferred language, with a back
 * control that closes the screen.
 */
package com.pelnoro.mobileview.activities;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.structure.MVUser;
import com.pelnoro.shared.objects.ActivityEx;
import com.pelnoro.shared.objects.AssetsEx;

public class ActivityAbout extends ActivityEx
{
	// Controls
	protected TextView lblText;
	protected TextView imgBack;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);
		// The portrait lock is requested only on API levels below 26; from 26 on the orientation
		// is left unchanged here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Only portrait mode supported
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Controls
		lblText = (TextView) findViewById(R.id.lblText);
		// A TextView is used as the back control.
		imgBack = (TextView) findViewById(R.id.imgBack);

		// The asset name is built from the language code, e.g. "en" gives help_en.html, and the
		// file's text is rendered as HTML.
		lblText.setText(Html.fromHtml(AssetsEx.getString(String.format("help_%s.html", MVUser.getPreferredLanguage()))));
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
