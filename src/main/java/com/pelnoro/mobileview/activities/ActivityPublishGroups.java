/*
 * Lets the user step through a tree of publishing groups for the current company and pick one. The
 * stack holds the path of opened groups, and its top is the parent whose children are listed, with
 * an empty stack meaning the root ID 0. Tapping a group with children pushes it and rebuilds the
 * list. Any other tap starts ActivityPublishTemplates for a result. An OK result from it is passed
 * on and closes this activity too. Back pops one level before it leaves the activity.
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
import com.pelnoro.mobileview.cells.PublishGroupCell;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVPubGroup;
import com.pelnoro.mobileview.structure.MVPubCurrentGroup;
import com.pelnoro.shared.objects.ActionBarActivityEx;
import com.pelnoro.shared.objects.LongEx;
import com.pelnoro.shared.objects.ObjectViewAdapter;
import com.pelnoro.shared.objects.SpannableStringEx;
import com.pelnoro.shared.objects.StringEx;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class ActivityPublishGroups extends ActionBarActivityEx
{
    protected ListView lvwList;
    /**
     * Path from the root to the group being shown. Each push or pop is followed by reloadData so
     * that the list matches the top of the stack.
     */
    protected Stack<MVPubGroup> stack = new Stack<>();

    private final int ACTIVITY_REQUEST_TEMPLATE = 1;

    /**
     * Any RESULT_OK closes this screen with OK, whatever the request code was. Other results leave
     * the user on the current level.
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
        this.setContentView(R.layout.activity_publish_groups);

        this.lvwList = (ListView)this.findViewById(R.id.lvwList);
        this.lvwList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter builds PublishGroupCell views, so the clicked view carries its
                // group.
                final MVPubGroup object = ((PublishGroupCell)view).getObject();

                // Groups with children open in place. Leaf groups and the MVPubCurrentGroup entry open
                // the template list for that group.
                if (!(object instanceof MVPubCurrentGroup) && object.hasChildren())
                {
                    stack.push(object);
                    reloadData();
                    return;
                }

                // The group and company IDs are passed as the extras "groupid" and "companyid".
                Intent intent = new Intent(getActivity(), ActivityPublishTemplates.class);

                intent.putExtra("groupid", object.groupID);
                intent.putExtra("companyid", object.companyID);

                ActivityPublishGroups.this.startActivityForResult(intent, ACTIVITY_REQUEST_TEMPLATE);
            }
        });

        this.reloadTheme();
        this.reloadData();
    }

    /**
     * Rebuilds the adapter from scratch on every level change, so the list always reflects the
     * stack top.
     */
    private void reloadData()
    {
        List<MVPubGroup> items = this.getVisibleItems();
        this.lvwList.setAdapter(new ObjectViewAdapter(items, PublishGroupCell.class));
    }

    /**
     * Loads the children of the stack-top group (or of 0 at the root) for the current company and
     * sorts them by type code in descending order, then by name ignoring case. For example, a
     * group with code 2 comes before one with code 1, and groups with equal codes are listed
     * alphabetically.
     */
    private List<MVPubGroup> getVisibleItems()
    {
        long groupID = 0;
        if (this.stack.size() > 0)
        {
            groupID = stack.peek().groupID;
        }

        List<MVPubGroup> items = MVDatabase.getInstance().getPubGroups(groupID, ApplicationEx.getInstance().getCurrentCompanyID());

        // Inside a group, an MVPubCurrentGroup built from that group is added so the group's own
        // templates can be chosen.
        if (groupID != 0)
        {
            // Inserting at index 0 does not fix where this entry appears, because the sort that
            // follows reorders it by its type and name.
            items.add(0, new MVPubCurrentGroup(stack.peek()));
        }

        Collections.sort(items, new Comparator<MVPubGroup>() {
                @Override
                public int compare(MVPubGroup lhs, MVPubGroup rhs)
                {
                    int result = LongEx.compare(rhs.type.getCode(), lhs.type.getCode());

                    if (result == 0)
                    {
                        return StringEx.compareIgnoreCase(lhs.getName(), rhs.getName());
                    }

                    return result;
                }
            });

        return items;

    }

    /**
     * Colors the action bar with the company's color1. The status bar is black when the icons are
     * black and color1 otherwise. setDisplayOptions(DISPLAY_SHOW_CUSTOM) replaces all earlier
     * display flags, so the title is shown only by the centered custom view set afterwards.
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

    /**
     * Moves up one group level while the stack is not empty, and only leaves the activity from the
     * root.
     */
    @Override
    public void onBackPressed()
    {
        if (stack.size() > 0)
        {
            this.stack.pop();
            this.reloadData();
            return;
        }

        super.onBackPressed();
    }
}
