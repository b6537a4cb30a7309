/*
 * Loads images into the view asynchronously, either from a thumbnail loader sized to the view or
 * from a file that is fetched first when it is not yet on disk. The view keeps one current source,
 * object or loader, and each setter replaces it. Callbacks from a request or loader compare
 * themselves with the current source and do nothing once it has changed. Thumbnails are fetched
 * only once the view has a nonzero size, and a size change fetches the current thumbnail again at
 * the new size.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnoro.mobileview.objects.MVThumbnailLoader;
import com.pelnoro.mobileview.server.MVFileRequest;
import com.pelnoro.mobileview.structure.MVFile;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.OnReadyListener;

public class ImageViewEx extends com.pelnoro.shared.controls.ImageViewEx {
	public ImageViewEx(Context context) {
		super(context);
	}

	public ImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setAsyncImage(MVItem item) {
		setAsyncImage(item, getWidth(), getHeight());
	}

	public void setAsyncImage(MVItem item, int width, int height) {
		setAsyncImage(new MVThumbnailLoader(item, width, height));
	}

	/**
	 * The last size seen in onSizeChanged; both stay 0 until the view is first laid out.
	 */
	protected int width;
	protected int height;

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (width != w || height != h) {
			width = w;
			height = h;
			if (loader != null) {
				reloadLoader();
			}
		}
	}

	public void setAsyncImage(final MVFile file, final int width, final int height) {
		object = file;
		loader = null;
		MVFileRequest request = new MVFileRequest(file);
		request.OnBusyListenersOnUI.add(new OnReadyListener<MVFileRequest>() {
			@Override
			public void onReady(MVFileRequest request) {
				// Once the file has been fetched, it is shown at the size given by the caller,
				// unless another image was set on this view in the meantime.
				if (!ObjectEx.equals(ImageViewEx.this.object, file)) {
					return;
				}

				ImageViewEx.this.setAsyncImage(file.getFile(), width, height);
			}
		});
		request.go();
	}

	protected MVFile object;
	protected MVThumbnailLoader loader;

	/**
	 * Clears the view and forgets any file before taking the new loader. If the view is 200 by
	 * 100, reloadLoader gives the loader that size and starts it; if it is still 0 by 0, the start
	 * waits for onSizeChanged.
	 */
	public void setAsyncImage(MVThumbnailLoader loader) {
		clear();
		object = null;

		this.loader = loader;
		this.loader.OnBusyListenersOnUI.add(new OnReadyListener<MVThumbnailLoader>() {
			@Override
			public void onReady(MVThumbnailLoader loader) {
				if (!ObjectEx.equals(ImageViewEx.this.loader, loader)) {
					return;
				}

				ImageViewEx.this.setAsyncImage(loader.bitmap);
			}
		});

		reloadLoader();
	}

	private void reloadLoader() {
		if (loader != null && width != 0 && height != 0) {
			loader.width = width;
			loader.height = height;
			loader.go();
		}
	}

	public void setAsyncImage(final MVFile file) {
		// Setting the file that is already current does nothing and keeps its image.
		if (ObjectEx.equals(object, file)) {
			return;
		}
		clear();
		object = file;
		loader = null;
		if (file == null) {
			return;
		}

		if (!file.getFile().exists()) {
			MVFileRequest request = new MVFileRequest(file);
			request.OnBusyListenersOnUI.add(new OnReadyListener<MVFileRequest>() {
				@Override
				public void onReady(MVFileRequest request) {
					if (!ObjectEx.equals(ImageViewEx.this.object, file)) {
						return;
					}

					ImageViewEx.this.setAsyncImage(file.getFile());
				}
			});
			request.go();
		} else {
			this.setAsyncImage(file.getFile());
		}
	}
}
