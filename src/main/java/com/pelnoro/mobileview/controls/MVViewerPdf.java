/*
 * Shows the item's base file in a PDFView with vertical swiping, double tap, the first page shown
 * first, no annotation rendering and no password. It counts as zoomed when the zoom differs from
 * 1.0 by more than 0.05. The general loading flag is cleared right after load() returns.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.github.barteksc.pdfviewer.PDFView;
import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.MVItemPdf;

public class MVViewerPdf extends MVViewerBase {



    public MVViewerPdf(Context context) {
        super(context);
    }


    public MVViewerPdf(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MVViewerPdf(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onInflate(Context context) {
        super.onInflate(context);

        setContentView(R.layout.player_view_pdf);

        vwPdf = (PDFView)findViewById(R.id.vwPdf);
    }

    private PDFView vwPdf;


    private MVItemPdf getObjectA() {
        return (MVItemPdf)objectA;
    }

    @Override
    public boolean isZoomed() {
        // For example, a zoom of 1.04 is not zoomed, while 1.1 or 0.9 is.
        return Math.abs(vwPdf.getZoom() - 1.0) > 0.05;
    }

    @Override
    protected void onReady() {
        vwPdf.fromFile(getObjectA().getBaseFile().getFile())
                .enableSwipe(true) // allows to block changing pages using swipe
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .enableAnnotationRendering(false) // render annotations (such as comments, colors or forms)
                .password(null)
                .scrollHandle(null)
                .enableAntialiasing(true) // improve rendering a little bit on low-res screens
                .load();
        // No render callback is registered, so the loading flag is cleared as soon as load()
        // returns.
        super.onReady();
    }
}
