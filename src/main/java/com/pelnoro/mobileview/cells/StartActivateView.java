/*
 * Builds the activation form: it inflates the start_activate layout, binds its labels, button and
 * entry fields, and checks the visible fields before the caller acts on them. Focus changes of the
 * code field are passed on to a listener the owner sets. Tapping the privacy-policy label opens a
 * web page with the agent, platform and preferred language as query parameters. validate() only
 * checks fields whose visibility is VISIBLE, so the owner chooses which steps of the form apply by
 * showing or hiding fields before calling it.
 */
package com.pelnoro.mobileview.cells;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.controls.MVButton;
import com.pelnoro.mobileview.controls.UserNameEditText;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.structure.MVUser;
import com.pelnoro.shared.controls.FrameLayoutEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ToastEx;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class StartActivateView extends FrameLayoutEx
{
	public TextView lblText;
	public TextView lblTitle;
	public MVButton cmdAction;

	public EditText txtPassword;
	public EditText txtPasswordRepeat;
	public EditText txtCode;
	public UserNameEditText txtUser;


	/**
	 * Holds the listener given to setOnFocusChangeListener; it is not handed to the view itself
	 * and is only called when the code field gains or loses focus.
	 */
	public View.OnFocusChangeListener onFocusChangeListener;
	@Override
	public void setOnFocusChangeListener(View.OnFocusChangeListener value) {
		onFocusChangeListener = value;
	}



	public StartActivateView(Context context)
	{
		super(context);

		setContentView(R.layout.start_activate);

		this.lblText = findViewById(R.id.lblText);
		this.lblTitle = findViewById(R.id.lblTitle);
		this.cmdAction = findViewById(R.id.cmdAction);

		this.txtPassword = findViewById(R.id.txtPassword);
		this.txtPasswordRepeat = findViewById(R.id.txtPasswordRepeat);
		this.txtCode = findViewById(R.id.txtCode);
		this.txtUser = findViewById(R.id.txtUser);
		this.lblPrivacyPolicy = findViewById(R.id.lblPrivacyPolicy);

		// The stored listener is read when each event fires, so a listener set after construction
		// still gets the code field's focus changes.
		txtCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v,boolean hasFocus) {
				if(onFocusChangeListener != null) {
					onFocusChangeListener.onFocusChange(v, hasFocus);
				}
			}
		});

		// findViewById gives null when the layout has no such label, so the click handler is only
		// attached when the label exists.
		if(lblPrivacyPolicy != null) {
			lblPrivacyPolicy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					List<NameValuePair> params = new ArrayList<>();
					params.add(new BasicNameValuePair("agent", "mobileview"));
					params.add(new BasicNameValuePair("platform", "android"));
					params.add(new BasicNameValuePair("lang",MVUser.getPreferredLanguage()));
					String query = URLEncodedUtils.format(params, "UTF-8");
					String url = String.format("%s?%s", "https://app.example/privacyPolicy.php", query);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// The intent is started from the application instance rather than an activity,
					// and starting an activity from a non-activity context needs
					// FLAG_ACTIVITY_NEW_TASK.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ApplicationEx.getInstance().startActivity(intent);
				}
			});
		}
	}
	public TextView lblPrivacyPolicy;

	/**
	 * Returns false at the first failing check after showing a toast for it, in the order code,
	 * user, password, repeat. For example, with the code field hidden and the user field showing
	 * but invalid, it returns false from txtUser.validate() and never looks at the passwords.
	 */
	public boolean validate()
	{
		if(txtCode.getVisibility() == View.VISIBLE)
		{
			if(StringUtils.isEmpty(txtCode.getText()))
			{
				ToastEx.showText(R.string.EntryMissingCode);
				return false;
			}
			else if(!StringEx.isValidPelnoRoActivationCode(String.valueOf(txtCode.getText())))
			{
				ToastEx.showText(R.string.EntryInvalidCode);
				return false;
			}
		}
		if(txtUser.getVisibility() == View.VISIBLE)
		if(!txtUser.validate()) return false;

		if(txtPassword.getVisibility() == View.VISIBLE)
		if(StringUtils.isEmpty(txtPassword.getText()))
		{
			ToastEx.showText(R.string.EntryMissingPassword);
			return false;
		}

		if(txtPasswordRepeat.getVisibility() == View.VISIBLE)
		{
			if(StringUtils.isEmpty(txtPassword.getText()))
			{
				ToastEx.showText(R.string.EntryMissingPassword);
				return false;
			}
			else if(!StringEx.equals(txtPassword.getText(), txtPasswordRepeat.getText()))
			{
				ToastEx.showText(R.string.EntryInvalidPasswordRepeat);
				return false;
			}
		}

		return true;
	}
}
