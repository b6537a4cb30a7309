/*
 * Shows a publishing template as a row with its name and an asynchronously loaded thumbnail;
 * onInflate looks up both views and reloadData binds them.
 */
package com.pelnoro.mobileview.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.controls.ImageViewEx;
import com.pelnoro.mobileview.structure.MVPubTemplate;
import com.pelnoro.shared.objects.ObjectView;

public class PublishTemplateCell extends ObjectView<MVPubTemplate> {
    protected TextView lblName;
    protected ImageViewEx imgImage;

    public PublishTemplateCell(Context context) {
        super(context);
    }

    public PublishTemplateCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PublishTemplateCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void reloadData() {
        // A null template clears both the image and the name, so a reused cell shows nothing
        // rather than the previous template.
        if(object == null) {
            this.imgImage.setImageBitmap(null);
            this.lblName.setText(null);
            return;
        }

        // The thumbnail from getThumb is handed to setAsyncImage, while the name is set directly.
        this.imgImage.setAsyncImage(object.getThumb());

        this.lblName.setText(object.name);
    }

    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.publish_template_cell);
        this.lblName = (TextView)this.findViewById(R.id.lblName);
        this.imgImage = (ImageViewEx)this.findViewById(R.id.imgImage);
    }
}
