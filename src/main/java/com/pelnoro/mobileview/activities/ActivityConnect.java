package com.pelnoro.mobileview.activities;

import java.util.ArrayList;

/**
 * The ActivityStart flow for a user who is already logged in: connects another company with an
 * activation code. ActivityStart branches on this class, connecting and syncing right after the
 * user page, so the password page is left out.
 */
public class ActivityConnect extends ActivityStart {

    @Override
    protected void reloadData() {
        // Code, user and done pages only; the ids still name the pages of ActivityStart.
        ArrayList<Long> data = new ArrayList<>();
        data.add(1l);
        data.add(2l);
        data.add(4l);
        vwPager.setAdapter(new Adapter(data));
    }
}
