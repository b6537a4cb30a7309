/*
 * Shows a publishing target group as a row with its name, a drill-down arrow and a list of group
 * names. reloadData styles the row differently for the current group. It fills the group list with
 * a single label for direct or temporary groups, and with the recursive group names otherwise.
 * onInflate supplies the three views it uses.
 */
package com.pelnoro.mobileview.cells;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.controls.MVGroupsView;
import com.pelnoro.mobileview.structure.MVPubGroup;
import com.pelnoro.mobileview.structure.MVPubCurrentGroup;
import com.pelnoro.shared.objects.ObjectView;

import java.util.ArrayList;
import java.util.List;

public class PublishGroupCell extends ObjectView<MVPubGroup> {
    protected TextView lblName;
    protected ImageView imgArrow;
    protected MVGroupsView vwGroups;

    public PublishGroupCell(Context context) {
        super(context);
    }

    public PublishGroupCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PublishGroupCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void reloadData() {
        // MVPubCurrentGroup is shown as the current group: formatted name, italic, no arrow.
        if(object instanceof MVPubCurrentGroup) {
            // The current group's name is placed into the PublishCurrentGroup format string. The
            // italic typeface and hidden arrow set it apart from navigable groups.
            this.lblName.setText(String.format(getString(R.string.PublishCurrentGroup), object.getName()));
            this.lblName.setTypeface(null, Typeface.ITALIC);
            this.imgArrow.setVisibility(View.GONE);
        }
        else {
            this.lblName.setText(object.getName());
            this.lblName.setTypeface(null, Typeface.NORMAL);
            // The typeface is reset to normal because the same cell may earlier have shown a
            // current group in italics. The arrow appears only for groups with children.
            this.imgArrow.setVisibility(object.hasChildren() ? View.VISIBLE : View.GONE);
        }

        List<String> groupNames = new ArrayList<String>();

        // Direct and temporary groups show one fixed label instead of their recursive group names.
        if(object.type == MVPubGroup.MVPubGroupTypeConstants.DIRECT) {
            groupNames.add(getString(R.string.direct_message));
        } else if(object.type == MVPubGroup.MVPubGroupTypeConstants.TEMPORARY) {
            groupNames.add(getString(R.string.temporary_group));
        } else {
            groupNames.addAll(object.getRecursiveGroupNames());
        }

        vwGroups.setItems(groupNames);
    }

    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.publish_group_cell);
        this.lblName = (TextView)this.findViewById(R.id.lblName);
        this.imgArrow = (ImageView)this.findViewById(R.id.imgArrow);
        this.vwGroups = (MVGroupsView)this.findViewById(R.id.vwGroups);
    }
}
