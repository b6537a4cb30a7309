/*
 * Image view that loads pictures off the main thread through `BitmapWorker`, from either a file
 * path or a resource id. It remembers the last requested path or id, so repeat requests are
 * skipped and results that arrive late are ignored. Resources can also be decoded synchronously
 * into a static cache shared by every instance. Every bitmap set on the view, including the null
 * set by `clear`, is reported to an optional listener.
 */
package com.pelnoro.shared.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.MainThread;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;

import com.pelnoro.shared.objects.BitmapWorker;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.OnReadyListener;

import java.io.File;
import java.util.Date;

public class ImageViewEx extends AppCompatImageView {

    private static final String TAG = "ImageViewEx";

    /**
     * A value of 0 means no resource image is requested.
     */
    protected int resId;

    protected int cornerRadius;

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public int destinationWidth;
    public int destinationHeight;

    /**
     * Holds the last requested file path. It is used to skip repeat requests and to discard
     * results for an older path.
     */
    protected String path;

    public OnBitmapChangedListener onBitmapChangedListener;
    /**
     * Keyed by resource id and shared by all instances. The code shown here never removes entries,
     * so decoded bitmaps stay cached.
     */
    static private SparseArray<Bitmap> resources = new SparseArray<>();

    public ImageViewEx(Context context) {
        super(context);
    }

    public ImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnBitmapChangedListener {

        void onBitmapChanged(ImageViewEx imageView, Bitmap newBitmap);

    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);

        if (onBitmapChangedListener != null)
            onBitmapChangedListener.onBitmapChanged(ImageViewEx.this, bitmap);
    }

    @MainThread
    public void setAsyncImage(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    @MainThread
    public void setAsyncImage(File file, final int maxwidth, final int maxheight) {
        final String path = file.getAbsolutePath();

        setAsyncImage(path, maxwidth, maxheight);
    }

    @MainThread
    public void setAsyncImage(final String path, final int maxwidth, final int maxheight) {
        // A repeat of the current path returns at once, even when the requested size differs.
        if (ObjectEx.equals(this.path, path )) return;

        Log.d(TAG, "Setting async image");

        this.path = path;

        final Date started = new Date();

        BitmapWorker worker =
        new BitmapWorker(path, maxwidth, maxheight);

        worker.cornerRadius = cornerRadius;
        worker.maxwidth = maxwidth;
        worker.maxheight = maxheight;

        worker.OnBusyListenersOnUI.add( new OnReadyListener<BitmapWorker>() {

            @Override
            public void onReady(BitmapWorker w) {
                // If another path was requested while this one loaded, this result is dropped so
                // it cannot overwrite the newer image.
                if (!ObjectEx.equals(ImageViewEx.this.path, w.path)) return;

                Log.d(TAG, "Bitmap loaded in " + ( new Date().getTime() - started.getTime() ));

                ImageViewEx.this.setAsyncImage(w.bitmap);
            }

        } );

        // The key combines path, size and corner radius. For example, path "/a.png" at 100 by 200
        // with radius 8 gives "/a.png_m100_m200_8".
        worker.key = path + "_m" + maxwidth + "_m" + maxheight + "_" + cornerRadius;

        worker.go();
    }

    @MainThread
    public void setAsyncImage(final int id, final int maxwidth, final int maxheight) {
        // A new id first clears the view, which also resets `path` to null. An id of 0 stops right
        // after that clear.
        if (this.resId== id) return;

        clear();

        this.resId = id;

        if (resId==0) return;

        BitmapWorker worker = new BitmapWorker(id, maxwidth, maxheight);

        worker.cornerRadius = cornerRadius;

        worker.OnBusyListenersOnUI.add( new OnReadyListener<BitmapWorker>() {

            @Override
            public void onReady(BitmapWorker w) {
                if (!ObjectEx.equals(ImageViewEx.this.path, w.path)) return;

                ImageViewEx.this.setAsyncImage(w.bitmap);
            }

        } );

        worker.go();
    }

    @MainThread
    public void setAsyncImage( int res){
        // The first request for a resource decodes it on the calling thread. Later requests reuse
        // the cached bitmap.
        Bitmap bitmap = resources.get(res);
        if (bitmap == null){
            bitmap = BitmapFactory.decodeResource(getResources(), res);
            resources.put(res, bitmap);
        }

        setImageBitmap(bitmap);
    }

    @MainThread
    public void clear(){
        resId = 0;
        path = null;

        setImageBitmap(null);
    }

    /**
     * A null file clears the view, path included, so a later request for any path loads again.
     * The size comes from destinationWidth and destinationHeight, which are 0 unless set.
     */
    @MainThread
    public void setAsyncImage(File file) {
        if(file == null) {
            clear();
            return;
        }

        setAsyncImage(file.getAbsolutePath(), destinationWidth, destinationHeight);
    }
}
