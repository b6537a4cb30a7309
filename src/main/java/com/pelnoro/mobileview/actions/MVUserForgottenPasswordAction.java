/*
 * Sends a forgotten-password request and reports its outcome to the user in an alert dialog, then
 * optionally to a caller's listener. The result handler goes on the request's OnBusyListenersOnUI
 * list before request.go() starts it. On a non-OK status an error alert is shown and the listener
 * is called straight away. On success the listener is called only when the user taps OK on the
 * success dialog.
 */
package com.pelnoro.mobileview.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.server.MVServerStatusConstants;
import com.pelnoro.mobileview.server.MVUserForgottenPassword;
import com.pelnoro.shared.objects.OnBusyListener;
import com.pelnoro.shared.objects.OnReadyListener;

public class MVUserForgottenPasswordAction
{
	/**
	 * Overload without a completion listener; the result dialogs are still shown.
	 */
	public static void go(MVUserForgottenPassword request, Activity context)
	{
		go(request, context, null);
	}
	public static void go(MVUserForgottenPassword request, final Activity context, final OnBusyListener<MVUserForgottenPassword> listener)
	{
		// Added before go() is called, so the handler is already in place when the request
		// completes.
		request.OnBusyListenersOnUI.add(new OnReadyListener<MVUserForgottenPassword>() {
			@Override
			public void onReady(final MVUserForgottenPassword response)
			{
				if (response.status != MVServerStatusConstants.OK)
				{
					switch (response.status)
					{
						case NETWORK:
							{
								final AlertDialog.Builder alert = new AlertDialog.Builder(context);

								alert.setTitle(R.string.AlertErrorNoInternet);
								alert.setNegativeButton(R.string.ok, null);
								alert.show();
							}
							break;
						// Only ALREADY_EXISTS has its own message; any other non-OK status falls
						// through to the generic unknown-error alert.
						case ALREADY_EXISTS:
							{
								final AlertDialog.Builder alert = new AlertDialog.Builder(context);

								alert.setTitle(R.string.ForgottenPasswordErrorTitle);
								alert.setMessage(R.string.ForgottenPasswordErrorAlreadyExists);
								alert.setNegativeButton(R.string.ok, null);
								alert.show();
							}
							break;
						default:
							{
								final AlertDialog.Builder alert = new AlertDialog.Builder(context);

								alert.setTitle(R.string.ForgottenPasswordErrorTitle);
								alert.setMessage(R.string.ForgottenPasswordErrorUnknown);
								alert.setNegativeButton(R.string.ok, null);
								alert.show();
							}
					}

					// On failure the listener does not wait for the error dialog to be closed.
					if (listener != null)
						listener.onReady(response);
					return;
				}

				// Show message about successful reset
				{
					final AlertDialog.Builder alert = new AlertDialog.Builder(context);

					alert.setTitle(R.string.ForgottenPasswordSuccessTitle);
					// Calling equals on the literal also handles a null channel: null or any value
					// other than "sms" selects the email body.
					if ("sms".equals(response.channel))
						alert.setMessage(R.string.ForgottenPasswordSuccessSmsBody);
					else
						alert.setMessage(R.string.ForgottenPasswordSuccessEmailBody);
					// The listener is notified only from this button, so closing the success
					// dialog any other way does not notify it.
					alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							if (listener != null)
								listener.onReady(response);
						}
					});
					alert.show();
				}
			}
		});
		request.go();
	}
}
