package com.pelnoro.mobileview;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.pelnoro.mobileview.cells.StartActivateView;
import com.pelnoro.mobileview.controls.UserNameEditText;
import com.pelnoro.mobileview.objects.CountryCodes;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the account screens' tests share: finding pages and dialogs, and picking a country code. */
public abstract class AccountTestBase extends ServerTestBase {

    protected static ViewPager pager(Activity activity) {
        return activity.findViewById(R.id.vwPager);
    }

    /** The ActivityStart page that shows the view with this id (txtCode, txtUser, txtPassword, lblTitle). */
    protected static StartActivateView page(Activity activity, int id) {
        ViewGroup pager = pager(activity);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof StartActivateView && page.findViewById(id).getVisibility() == View.VISIBLE)
                return (StartActivateView) page;
        }
        throw new AssertionError("no page shows " + activity.getResources().getResourceEntryName(id));
    }

    /** Clicks and waits for the page the click leads to. */
    protected static void next(StartActivateView page, Activity activity, int position) {
        page.cmdAction.performClick();
        waitFor(() -> pager(activity).getCurrentItem() == position);
    }

    /** Runs the action and waits for the dialog it shows. */
    protected static AlertDialog dialogAfter(Runnable action) {
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void assertMessage(Activity activity, int text, AlertDialog dialog) {
        assertEquals(activity.getString(text), String.valueOf(shadowOf(dialog).getMessage()));
    }

    /** Picks a country in the dialog that the dialling code opens. */
    protected static void pickCountry(UserNameEditText user, String key) {
        // The default code is filled in on a worker thread; it must not overwrite the pick.
        waitFor(() -> !"?".contentEquals(user.lblCountryCode.getText()));
        AlertDialog dialog = dialogAfter(user.lblCountryCode::performClick);
        List<CountryCodes.CountryCodeItem> countries = CountryCodes.getInstance().getAllValues();
        for (int i = 0; i < countries.size(); i++) {
            if (key.equals(countries.get(i).key)) {
                shadowOf(dialog).clickOnItem(i);
                assertEquals(countries.get(i).number, String.valueOf(user.lblCountryCode.getText()));
                return;
            }
        }
        fail("no country " + key);
    }
}
