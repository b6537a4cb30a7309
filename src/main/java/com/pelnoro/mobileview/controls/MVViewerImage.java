/*
 * Shows a single image file. A BitmapWorker decodes it at the image view's current size, and a
 * separate GIF view is used when the file is an animated GIF. onInflate loads the layout and
 * applies the scale type, which defaults to FIT_CENTER. onReady sets the object-loading flag and
 * starts the worker before calling the base onReady. The item therefore stays busy until the
 * worker's callback shows the result and clears that flag.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.MVItemImage;
import com.pelnoro.shared.controls.GifMovieView;
import com.pelnoro.shared.objects.BitmapWorker;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.OnReadyListener;

// this class can show fit gif, jpeg, png, etc
public class MVViewerImage extends MVViewerBase {



    public MVViewerImage(Context context) {
        super(context);
    }


    public MVViewerImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MVViewerImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private GifMovieView imgGif;
    private ImageView imgImage;

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        // The type is stored even before inflation. onInflate applies it once the image view
        // exists.
        super.setScaleType(scaleType);
        if (imgImage != null) {
            imgImage.setScaleType(this.scaleType);
        }
    }

    /**
     * A null scale type means none was set, so FIT_CENTER is used.
     */
    public ImageView.ScaleType getScaleType() {
        if (this.scaleType != null) {
            return this.scaleType;
        }
        return ImageView.ScaleType.FIT_CENTER;
    }

    @Override
    public void onInflate(Context context) {
        super.onInflate(context);

        setContentView(R.layout.player_view_image);
        imgImage = (ImageView) findViewById(R.id.imgImage);
        imgGif = (GifMovieView) findViewById(R.id.imgGif);

        setScaleType(getScaleType());
    }

    @Override
    protected void reloadLoading() {
        super.reloadLoading();
    }

    private MVItemImage getObjectA() {
        return (MVItemImage)objectA;
    }

    @Override
    protected void onReady() {
        // Set before the worker starts, so busy stays on after super.onReady clears the general
        // flag.
        setIsObjectLoading(true);

        final BitmapWorker bitmapWorker = new BitmapWorker(getObjectA().getBaseFile().getFile().getAbsolutePath(), imgImage.getWidth(), imgImage.getHeight(), false) ;
        bitmapWorker.OnBusyListenersOnUI.add(new OnReadyListener< BitmapWorker>() {
            @Override
            public void onReady(BitmapWorker o) {
                // Compares the decoded path with the current item's file path. If the item has
                // changed, or has no helper, the result is dropped.
                if (ObjectEx.equals(o.path, getObjectA() != null ? getObjectA().getBaseFile().getFile().getAbsolutePath() : null) == false) {
                    // not our file, ignore.
                    return;
                }

                // Animated GIFs are played from the path by the GIF view, and the decoded bitmap
                // is not shown.
                if (bitmapWorker.isAnimatedGif) {
                    imgImage.setVisibility(GONE);
                    imgGif.setVisibility(VISIBLE);
                    imgGif.setSource(o.path);
                } else if (imgImage != null) {
                    imgImage.setImageBitmap(o.bitmap);
                    imgGif.setVisibility(GONE);
                    imgImage.setVisibility(VISIBLE);
                }
                // reloadLoading now ends the busy state after its 50 ms delay.
                setIsObjectLoading(false);
            }
        });
        bitmapWorker.go();

        super.onReady();
    }

}
