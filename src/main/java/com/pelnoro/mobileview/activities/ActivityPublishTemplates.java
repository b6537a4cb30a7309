/*
 * Lists one group's publishing templates and passes the choice on to the player. It reads the
 * group and company ids from the launching intent, loads that group's templates from the local
 * database once in onCreate, and shows them as PublishTemplateCell rows. A tap starts
 * ActivityPublishPlayer for a result, passing both ids and the template id. An OK result from the
 * player closes this screen with OK as well. The action bar is themed from the app's current
 * company, not from the companyid extra.
 */
package com.pelnoro.mobileview.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.cells.PublishTemplateCell;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVPubTemplate;
import com.pelnoro.shared.objects.ActionBarActivityEx;
import com.pelnoro.shared.objects.ObjectViewAdapter;
import com.pelnoro.shared.objects.SpannableStringEx;

/**
 * Lists the publishing templates of the group given by the extras groupid and companyid. A picked
 * template opens ActivityPublishPlayer.
 */
public class ActivityPublishTemplates extends ActionBarActivityEx
{
    protected ListView lvwList;

    /**
     * onActivityResult does not check this code, so an OK result from any activity started here
     * closes the screen.
     */
    private final int ACTIVITY_REQUEST_PLAYER = 1;

    /**
     * RESULT_OK from the player is passed to the caller and closes this screen, as
     * ActivityPublishGroups does.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            this.setResult(RESULT_OK);
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_publish_templates);

        this.lvwList = (ListView)this.findViewById(R.id.lvwList);
        this.lvwList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Each row is the view built by the adapter that reloadData creates with
                // PublishTemplateCell.class, so the tapped view carries the template it shows.
                final MVPubTemplate object = ((PublishTemplateCell)view).getObject();

                Intent intent = new Intent(getActivity(), ActivityPublishPlayer.class);

                intent.putExtra(ActivityPublishPlayer.EXTRA_GROUPID, getGroupID());
                intent.putExtra(ActivityPublishPlayer.EXTRA_COMPANYID, getCompanyID());
                intent.putExtra(ActivityPublishPlayer.EXTRA_TEMPLATEID, object.templateID);

                ActivityPublishTemplates.this.startActivityForResult(intent, ACTIVITY_REQUEST_PLAYER);
            }
        });

        this.reloadTheme();
        this.reloadData();
    }

    private long getGroupID()
    {
        // A missing extra gives 0, which the template query then receives as the group id.
        return this.getIntent().getLongExtra("groupid", 0);
    }

    private long getCompanyID()
    {
        return this.getIntent().getLongExtra("companyid", 0);
    }

    private void reloadData()
    {
        // The list is built only once, from onCreate, so coming back from the player does not
        // reload it.
        this.lvwList.setAdapter(new ObjectViewAdapter(MVDatabase.getInstance().getPubTemplatesForGroupID(this.getGroupID(), this.getCompanyID()), PublishTemplateCell.class));
    }

    public void reloadTheme()
    {
        // The theme follows ApplicationEx's current company, so it can differ from the company
        // whose templates are listed.
        MVCompanyTheme theme = MVCompanyTheme.getFor(MVDatabase.getInstance().getCompanyForID(ApplicationEx.getInstance().getCurrentCompanyID()));

        ActionBar supportActionBar = this.getSupportActionBar();
        supportActionBar.setBackgroundDrawable(new ColorDrawable(theme.getColor1()));
        supportActionBar.setDisplayShowCustomEnabled(false);
        supportActionBar.setDisplayShowTitleEnabled(true);
        // With black icons the status bar is black; with any other icon colour it takes the action
        // bar's color1.
        this.setStatusBarColor(theme.getIconColor() == Color.BLACK ? Color.BLACK : theme.getColor1());

        if (theme.getIconColor() == Color.BLACK)
        {
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }
        else
        {
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        }

        // Setting the options to DISPLAY_SHOW_CUSTOM alone replaces the other display flags, so
        // the centered custom title is what appears.
        supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        supportActionBar.setCustomView(R.layout.actionbar_centered_title);

        TextView lblTitle = (TextView)supportActionBar.getCustomView().findViewById(R.id.lblTitle);
        // The title text is tinted with the icon colour so it matches the home indicator.
        lblTitle.setText(SpannableStringEx.getColorText(R.string.Publish, theme.getIconColor()));
    }
}
