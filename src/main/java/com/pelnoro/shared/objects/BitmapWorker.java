/*
 * A Job that produces a Bitmap on a shared pool of four threads, from either a resource id or a
 * file path. For a path, animated GIFs and missing or unreadable files end early; otherwise a
 * cache file named by key is tried first, then one of three modes runs: cover-and-crop,
 * maximum-size fit, or a plain downsample. A fourth mode places the image on a fixed canvas.
 * Rounded corners and writing the cache file follow. Callers set fields such as key, maxwidth,
 * maxheight and cornerRadius directly, since no constructor does, and each return path in go1
 * calls onReadyPending.
 */
package com.pelnoro.shared.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BitmapWorker extends Job<BitmapWorker> {
    private final String TAG = "BitmapWorker";

    /**
     * When set, names the cache file under the cache folder's bitmaps directory; null turns
     * caching off.
     */
    public String key;
    public String path;
    public int resId;
    public int width;
    public int height;
    public int maxwidth;
    public int maxheight;
    public boolean isAnimatedGif;
    public boolean scaleAndCrop;
    public int srcwidth;
    public int srcheight;
    public int xres;
    public int yres;
    public int cornerRadius;
    public int posx;
    public int posy;
    public Bitmap bitmap;

    /**
     * Static, so every worker shares these four threads.
     */
    protected static Executor bitmapExecutor = Executors.newFixedThreadPool(4);

    @Override
    public Executor getExecutor() {
        return bitmapExecutor;
    }

    public BitmapWorker(int resId, int w, int h, boolean scaleAndCrop) {

        this.resId = resId;
        this.width = w;
        this.height = h;
        this.scaleAndCrop = scaleAndCrop;
    }

    public BitmapWorker(int resId, int w, int h) {

        this(resId, w, h, false);
    }

    public BitmapWorker(String path, int w, int h, boolean scaleAndCrop) {

        this.path = path;
        this.width = w;
        this.height = h;
        this.scaleAndCrop = scaleAndCrop;
    }


    public BitmapWorker(String path, int w, int h) {

        this(path, w, h, false);
    }


    /**
     * xres and yres give the size of the rectangle the image is drawn into, and posx and posy its
     * offset, on a srcwidth x srcheight canvas.
     */
    public BitmapWorker(String path, int w, int h, int srcwidth, int srcheight,
                        int xres, int yres, int posx, int posy, boolean scaleAndCrop) {

        this(path, w, h, scaleAndCrop);
        this.srcheight = srcheight;
        this.srcwidth = srcwidth;
        this.xres = xres;
        this.yres = yres;

        this.posx = posx;
        this.posy = posy;
    }

    /**
     * A new File is built on every call, so each check below reads the file system again.
     */
    private File getCacheFile() {
        File cacheFile = null;
        if (key != null) {
            cacheFile = new File(ApplicationEx.getInstance().getFolderForCache().getAbsolutePath() + "/bitmaps/" + key);
        }
        return cacheFile;
    }

    @Override
    @WorkerThread
    protected void go1() {
        if (this.path != null) {
            // Animated image?
            if (MultiMediaEx.isAnimatedGif(this.path)) {
                this.isAnimatedGif = true;
                onReadyPending();
                return;
            }
            if (!new File(this.path).exists()) {
                bitmap = null;
                onReadyPending();
                return;
            }
            // Goes through BitmapMetaData's shared cache; a null size means the file's bounds
            // could not be read.
            SizeEx sizeEx = BitmapMetaData.getBitmapSize(this.path);
            if (sizeEx == null) {
                bitmap = null;
                onReadyPending();
                return;
            }
            // On a cache hit, the stored bitmap is loaded at full size and skips all scaling and
            // placement, but it still goes through the corner step below.
            if ((getCacheFile() != null) && (getCacheFile().exists()) && ((bitmap = BitmapUtils.loadBitmapFromLocal(getCacheFile().getAbsolutePath())) != null)) {
                Log.d(TAG, "Loaded cached image with size " + width + "x" + height + ", got " + bitmap.getWidth() + "x" + bitmap.getHeight());
            } else if ((xres == 0) && (yres == 0) && (posx == 0) && (posy == 0)) {
                if (scaleAndCrop) {
                    SizeEx originalSize = BitmapMetaData.getBitmapSize(this.path);
                    float exactWidth = width;
                    float exactHeight = height;
                    // The larger ratio covers both target sides. Example: an 800x600 source with
                    // target 200x200 gives ratios 0.25 and 0.333, so it loads at 266x200. It is
                    // then drawn at its own size from the origin onto a 200x200 white canvas,
                    // which cuts off the extra 66 columns on the right.
                    float ratio = Math.max(exactWidth / originalSize.w, exactHeight / originalSize.h);
                    bitmap = BitmapUtils.loadBitmapFromLocal(this.path, (int) (originalSize.w * ratio), (int) (originalSize.h * ratio), true);
                    if (bitmap != null) {
                        Bitmap bitmapOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmapOut);
                        canvas.drawColor(Color.WHITE);
                        canvas.drawBitmap(bitmap, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);

                        bitmap = bitmapOut;
                    }
                } else {
                    if ((maxwidth != 0) && (maxheight != 0)) {
                        Log.d(TAG, "Loaded image with max size " + maxwidth + "x" + maxheight);
                        // The size from BitmapEx.getBitmapSizeByMaxSize is then reached exactly,
                        // because scaledir is true.
                        SizeEx sizeExReal = BitmapEx.getBitmapSizeByMaxSize(new File(this.path), maxwidth, maxheight);
                        bitmap = BitmapUtils.loadBitmapFromLocal(this.path, sizeExReal.w, sizeExReal.h, true);
                        if (bitmap != null) Log.d(TAG, "Loaded image with max size " + maxwidth + "x" + maxheight + ", got " + bitmap.getWidth() + "x" + bitmap.getHeight());
                    } else {
                        Log.d(TAG, "Loaded image with size " + width + "x" + height);
                        bitmap = BitmapUtils.loadBitmapFromLocal(this.path, width, height);
                        if (bitmap != null) Log.d(TAG, "Loaded image with size " + width + "x" + height + ", got " + bitmap.getWidth() + "x" + bitmap.getHeight());
                    }
                }
            } else {

                // Downsamples towards the canvas size, then stretches the image into the placement
                // rectangle over white. Example: a 100x100 canvas with position 10,10 and size
                // 80x80 leaves a 10-pixel white border.
                bitmap = BitmapUtils.loadBitmapFromLocal(this.path, srcwidth, srcheight);

                if (bitmap != null) {
                    Bitmap bitmapOut = Bitmap.createBitmap(srcwidth, srcheight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmapOut);
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(bitmap, null, new Rect(posx, posy, posx + xres, posy + yres), null);

                    bitmap = bitmapOut;
                }
            }

            if ((this.cornerRadius != 0) && (bitmap != null)) {
                bitmap = BitmapEx.getRoundedCornerBitmap(bitmap, this.cornerRadius);
            }

            if ((getCacheFile() != null) && (!getCacheFile().exists())) {
                // A JPEG source is cached as JPEG and anything else as PNG, at quality 85. The
                // cache is written only when key is set and the file does not yet exist.
                Bitmap.CompressFormat format = BitmapMetaData.getCompressFormat(this.path);
                BitmapEx.writeToFile(bitmap, getCacheFile(), format, 85);
                Log.d(TAG, "Saving cache at " + getCacheFile().getAbsolutePath() + " with format " + format);
            }
        } else {
            // The resource path uses neither the cache nor rounded corners.
            bitmap = BitmapUtils.loadBitmapFromLocal(this.resId, this.width,
                    this.height);
        }

        onReadyPending();
    }

}
