/*
 * Produces a thumbnail bitmap of a requested size for an item or other object. go1 takes one of
 * three paths: decode a previously saved PNG, decode a drawable placeholder chosen by read state,
 * or fetch the item's thumbnail with MVFileRequest and decode it with BitmapWorker. Every path
 * ends by setting bitmap and calling onReadyPending. Only a decoded real thumbnail is written back
 * as a PNG. Callbacks from the request and the decoder are re-posted to the shared executor, so
 * later steps run there.
 */
package com.pelnoro.mobileview.objects;

import android.graphics.Bitmap;
import android.support.annotation.WorkerThread;
import android.util.Pair;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.server.MVFileRequest;
import com.pelnoro.mobileview.structure.MVAction;
import com.pelnoro.mobileview.structure.MVFile;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.objects.BitmapUtils;
import com.pelnoro.shared.objects.BitmapWorker;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.LowPriorityThreadFactory;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.OnReadyListener;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MVThumbnailLoader extends Job<MVThumbnailLoader> {
    public Object object;
    /**
     * Result of the job, set on every path before onReadyPending. For a placeholder it is the
     * shared cached instance.
     */
    public Bitmap bitmap;
    public int width;
    public int height;
    /**
     * Selects both the placeholder drawable and the read or unread cache folder.
     */
    public boolean read;

    public MVThumbnailLoader(Object object, int width, int height, boolean read) {
        this.read = read;
        this.width = width;
        this.height = height;
        this.object = object;
    }

    /**
     * Actions are not MVItem and so have no thumbnail; they get a placeholder unless a cache file
     * exists.
     */
    public MVThumbnailLoader(MVAction object, int width, int height) {
        this(object, width, height, object.isRead());
    }

    public MVThumbnailLoader(MVItem object, int width, int height) {
        this(object, width, height, object.isRead());
    }

    /**
     * Keyed by ((width, height), read); for example, ((120, 90), false) is the unread 120 by 90
     * placeholder.
     */
    private static Map<Pair<Pair<Integer, Integer>, Boolean>, Bitmap> cachedPlaceholders = Collections.synchronizedMap(new HashMap<Pair<Pair<Integer, Integer>, Boolean>, Bitmap>());

    /**
     * All loaders share one low-priority thread. The callbacks below re-post to it, so every step
     * runs there rather than on the thread that finished the request.
     */
    private static Executor thumbnailExecutor = Executors.newSingleThreadExecutor(new LowPriorityThreadFactory());

    @Override
    protected Executor getExecutor() {
        return thumbnailExecutor;
    }

    /**
     * Combines the same four fields that equals compares, so equal loaders hash alike.
     */
    @Override
    public int hashCode() {
        return ObjectEx.hashCode(width) ^ 0x1d ^
                ObjectEx.hashCode(height) ^
                ObjectEx.hashCode(read ? 1 : 0) ^
                ObjectEx.hashCode(object);
    }

    @Override
    public boolean equals(Object x) {
        if (!(x instanceof MVThumbnailLoader))
            return false;
        MVThumbnailLoader other = (MVThumbnailLoader) x;

        if (this.width != other.width)
            return false;
        if (this.height != other.height)
            return false;
        if (this.read != other.read)
            return false;
        if (!ObjectEx.equals(this.object, other.object))
            return false;

        return true;
    }

    @Override
    @WorkerThread
    public void go1() {
        // The cache file is checked first, so a saved PNG is used even if the item's thumbnail is
        // now gone.
        if (getCacheFile().exists())
            loadFromCache();
        else if ((this.object instanceof MVItem ? ((MVItem) this.object).getThumbnail() : null) == null)
            loadPlaceholder();
        else {
            MVFileRequest f = new MVFileRequest(this.object instanceof MVItem ? ((MVItem) this.object).getThumbnail() : null);
            // Completion is re-posted to the executor, and loadFromThumbnail then checks whether
            // the file actually arrived.
            f.OnBusyListeners.add(new OnReadyListener<MVFileRequest>() {
                @Override
                public void onReady(MVFileRequest mvFileRequest) {
                    getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            loadFromThumbnail();
                        }
                    });
                }
            });
            f.go();
        }
    }

    @WorkerThread
    private void loadFromThumbnail() {
        MVFile thumbnailFile = this.object instanceof MVItem ? ((MVItem) this.object).getThumbnail() : null;
        BitmapWorker w;

        if (thumbnailFile == null || !thumbnailFile.getFile().exists()) {
            loadPlaceholder();
            return;
        }

        if (this.object instanceof MVItem) {
            MVItem item = (MVItem) this.object;
            w = new BitmapWorker(thumbnailFile.getFile().getAbsolutePath(), width, height, item.width, item.height, item.xres, item.yres, item.posx, item.posy, true);
        } else
            w = new BitmapWorker(thumbnailFile.getFile().getAbsolutePath(), width, height, true);
        w.OnBusyListeners.add(new OnReadyListener<BitmapWorker>() {
            @Override
            public void onReady(final BitmapWorker bitmapWorker) {
                getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        applyBitmap(bitmapWorker);
                    }
                });
            }
        });

        w.go();
    }

    /**
     * Read items use thumb_default, unread ones thumb_default_unread.
     */
    private int getPlaceholder() {
        return read ? R.drawable.thumb_default : R.drawable.thumb_default_unread;
    }

    /**
     * Always true for non-MVItem objects; an item is cacheable only while its thumbnail file
     * exists.
     */
    private boolean isCacheable() {
        if (this.object instanceof MVItem) {
            if (((MVItem) this.object).getThumbnail() == null)
                return false;
            if (!((MVItem) this.object).getThumbnail().getFile().exists())
                return false;
        }

        return true;
    }

    /**
     * For example, item 42, unread, at 120 by 90 gives
     * /tmp/playListThumbnails/v5/unread/42-120x90.png. If width or height is 0 the size suffix is
     * dropped, giving unread/42.png. Non-MVItem objects use ID 0, so they share one file per size
     * and state.
     */
    private File getCacheFile() {
        long objectID = this.object instanceof MVItem ? ((MVItem) this.object).itemID : 0;
        File result;

        if (this.width == 0 || this.height == 0)
            result = ApplicationEx.getInstance().getFile(String.format(Locale.ENGLISH, "/tmp/playListThumbnails/v5/%s/%s.png", !this.read ? "unread" : "read", String.valueOf(objectID)));
        else
            result = ApplicationEx.getInstance().getFile(String.format(Locale.ENGLISH, "/tmp/playListThumbnails/v5/%s/%s-%dx%d.png", !this.read ? "unread" : "read", String.valueOf(objectID), this.width, this.height));

        return result;
    }

    private void saveBitmap() {
        BitmapUtils.saveBitmap(getCacheFile(), this.bitmap);
    }

    @WorkerThread
    private void applyBitmap(BitmapWorker w) {
        // An empty decode falls back to the placeholder; otherwise saving and finishing are posted
        // as a separate executor task.
        if (BitmapUtils.isEmpty(w.bitmap))
            loadPlaceholder();
        else {
            this.bitmap = w.bitmap;
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                   saveAndFinish();
                }
            });
        }
    }

    @WorkerThread
    private void loadPlaceholder() {
        // Placeholders are cached per width, height and read state in a static map. The same
        // Bitmap instance is handed to every loader of that size and state.
        final Pair<Pair<Integer, Integer>, Boolean> key = Pair.create(Pair.create(this.width, this.height), this.read);
        // A hit finishes at once. Placeholders are never written to the disk cache, so the next
        // load tries the real thumbnail again.
        this.bitmap = cachedPlaceholders.get(key);

        if (this.bitmap != null) {
            onReadyPending();
            return;
        }

        BitmapWorker w = new BitmapWorker(getPlaceholder(), this.width, this.height, true);
        w.OnBusyListeners.add(new OnReadyListener<BitmapWorker>() {
            @Override
            public void onReady(BitmapWorker bitmapWorker) {
                MVThumbnailLoader.this.bitmap = bitmapWorker.bitmap;
                cachedPlaceholders.put(key, MVThumbnailLoader.this.bitmap);
                onReadyPending();
            }
        });
        w.go();
    }

    @WorkerThread
    private void loadFromCache() {
        BitmapWorker w = new BitmapWorker(getCacheFile().getAbsolutePath(), this.width, this.height, true);
        w.OnBusyListeners.add(new OnReadyListener<BitmapWorker>() {
            @Override
            public void onReady(BitmapWorker bitmapWorker) {
                MVThumbnailLoader.this.bitmap = bitmapWorker.bitmap;
                onReadyPending();
            }
        });
        w.go();
    }

    @WorkerThread
    private void saveAndFinish() {
        // The PNG is written before onReadyPending, so a cacheable thumbnail's file exists by the
        // time listeners are notified.
        if (isCacheable())
            saveBitmap();

        onReadyPending();
    }
}
