/*
 * Shows one intro page: HTML-formatted text from a string resource over a background image sized
 * to the display. The constructor inflates the layout itself, so both setters work right after
 * construction.
 */
package com.pelnoro.mobileview.cells;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.shared.controls.FrameLayoutEx;
import com.pelnoro.shared.controls.ImageViewEx;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.SizeEx;

public class IntroView extends FrameLayoutEx {
    private TextView lblText;
    private ImageViewEx imgBackground;

    public IntroView(Context context) {
        super(context);
        setContentView(R.layout.intro);
        lblText = (TextView) findViewById(R.id.lblText);
        imgBackground = (ImageViewEx) findViewById(R.id.imgBackground);
    }

    public void setText(int textID) {
        lblText.setText(Html.fromHtml(ApplicationEx.getInstance().getString(textID)));
    }

    /**
     * super is not called, so the frame's own background stays as it was. A resource ID of 0
     * clears the image; any other ID is loaded asynchronously.
     */
    @Override
    public void setBackgroundResource(int resid) {
        if (resid == 0) {
            imgBackground.setImageBitmap(null);
        } else {
            // load the background image at the display size.
            SizeEx displaySize = DisplayEx.getDefaultDisplaySize();
            imgBackground.setAsyncImage(resid, displaySize.w, displaySize.h);
        }
    }
}
