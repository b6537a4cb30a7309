package com.pelnoro.mobileview;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: the main screen's tabs, their unread badges and the remembered tab. */
public class MainScreenTest extends MainScreenBase {
    @Test
    public void tabsFollowTheCompanyAndShowUnreadBadges() {
        // Harbor Clinic has a front page, a feed with 3 unread items for Anna and 1 open action.
        openMain("anna@example.com", "anna1234", 2);
        assertTrue(shown(R.id.vwTabs));
        assertTrue(shown(R.id.vwTabFront) && shown(R.id.vwTabFeed) && shown(R.id.vwTabActions));
        assertTrue(view(R.id.vwTabFront).isSelected());
        assertTrue(shown(R.id.lvwFront));
        expect("3", () -> badge(R.id.lblTabFeedUnreadCount));
        expect("1", () -> badge(R.id.lblTabActionsUnreadCount));
        assertEquals("", badge(R.id.lblTabFrontUnreadCount));

        // Northwind Media has no front page: only Feed and Actions, opening on Feed.
        com.pelnoro.mobileview.objects.ApplicationEx.getInstance().setCurrentCompanyID(1);
        startMain();
        assertFalse(shown(R.id.vwTabFront));
        assertTrue(shown(R.id.vwTabFeed) && shown(R.id.vwTabActions));
        assertTrue(view(R.id.vwTabFeed).isSelected());
        expect("1", () -> badge(R.id.lblTabActionsUnreadCount));
    }

    @Test
    public void lastTabIsRememberedIncludingActions() {
        openMain("anna@example.com", "anna1234", 1);
        assertTrue(view(R.id.vwTabFeed).isSelected());
        // The feed tab loads the feed (not the actions list).
        expect(true, () -> feedIDs().containsAll(ids(100, 101, 102, 103, 104, 105, 106, 107)));

        view(R.id.vwTabActions).performClick();
        settle();
        assertTrue(shown(R.id.lvwActions));
        expect(ids(11, 10), this::actionIDs);

        startMain();
        assertTrue(view(R.id.vwTabActions).isSelected());
        assertTrue(shown(R.id.lvwActions));
        assertFalse(shown(R.id.lvwItems));
        expect(ids(11, 10), this::actionIDs);

        view(R.id.vwTabFeed).performClick();
        startMain();
        assertTrue(view(R.id.vwTabFeed).isSelected());
        assertTrue(shown(R.id.lvwItems));
    }

    @Test
    public void companyWithFrontPageAlwaysOpensOnFront() {
        openMain("anna@example.com", "anna1234", 2);
        view(R.id.vwTabActions).performClick();
        settle();
        assertTrue(shown(R.id.lvwActions));

        startMain();
        assertTrue(view(R.id.vwTabFront).isSelected());
        assertTrue(shown(R.id.lvwFront));
    }
}
