/*
 * Base view for showing one item, plus a factory that picks and builds the right subclass for an
 * item's type. setObject resolves a helper object for the item, calls reloadData, then either
 * waits for the helper's ready callback after go() or calls onReady at once; the base onReady
 * clears the general loading flag. Three loading flags combine in isLoading, and reloadLoading
 * turns changes in that value into busy events and spinner visibility. Busy starts at once, but
 * its end is delayed 50 ms and cancelled by any newer change. The first end of busy that is
 * applied calls onLoaded.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVItemBase;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVFile;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.objects.ObjectView;
import com.pelnoro.shared.objects.OnBusyListeners;
import com.pelnoro.shared.objects.OnReadyListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

// base class for all item viewers
public abstract class MVViewerBase extends ObjectView<MVItem> {
    /**
     * Each of these three flags makes isLoading true on its own. Subclasses set them through the
     * setIsXxxLoading methods, so that reloadLoading runs.
     */
    protected boolean isObjectLoading = false;
    protected boolean isContentLoading = false;
    private boolean mIsLoading;
    /**
     * Stays true until the first delayed end of busy is applied. Nothing in these files sets it
     * back to true.
     */
    protected boolean mIsInitiallyLoading = true;
    private boolean mIsOpen;
    protected MVPlayerOverlayView.MVPlayerOverlayStateConstants overlayState;
    /**
     * isBusy is the busy state last reported to listeners and the spinner. isBusyCounter goes up
     * on every change that differs from it and serves as a token for the delayed end of busy.
     */
    private boolean isBusy = false;
    private int isBusyCounter = 0;
    protected MVItem object;
    protected MVItemBase objectA;
    protected ProgressBar vwBusy;
    protected ImageView.ScaleType scaleType = null;

    // region interface

    public boolean isZoomed() {
        return false;
    }
    public void setSupportZoom(boolean supportZoom) {
    }
    public void setSupportScroll(boolean supportScroll) {
    }
    public boolean isBusy() {
        return isBusy;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Turning support off hides the spinner and drops the reference. After that, reloadTheme and
     * reloadLoading skip it. Passing true does nothing, and vwBusy stays null until setContentView
     * looks it up again.
     */
    public void setSupportBusy(boolean supportBusy) {
        if (vwBusy != null) {
            if (!supportBusy) {
                vwBusy.setVisibility(View.GONE);
                vwBusy = null;
            }
        }
    }

    public void setOverlayState(MVPlayerOverlayView.MVPlayerOverlayStateConstants overlayState) {
        this.overlayState = overlayState;
        // The base reloadOverlay is empty, so only subclasses that override it react to the new
        // state.
        reloadOverlay();
    }
    // endregion

    public MVViewerBase(Context context) {
		super(context);
	}
	public MVViewerBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MVViewerBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	protected void reloadData()
    {
	}

	protected void reloadOverlay()
    {
	}

	// region open/close lifecycle

	public void onOpen() {
        mIsOpen = true;
	}

 	public void onFirstOpen() {
    }

    public void onPause()
    {
    }

	public void onResume()
    {
	}
	
	public void onClose() {
        mIsOpen = false;
	}

    public void onLoaded()
    {
    }

    public boolean isInitiallyLoading()
    {
	    return mIsInitiallyLoading;
    }

    public boolean isObjectLoading()
    {
        return isObjectLoading;
    }

    public boolean isOpen() {
	    return mIsOpen;
    }

    // endregion

    // region ui lifecycle

    public boolean isLoading() {
        return mIsLoading || isObjectLoading || isContentLoading;
    }
	@Override
    public MVItem getObject() {
		return object;
	}
	@Override
    public void setObject(MVItem value) {
        // This is an identity check: setting the same instance again does not reload. A different
        // but equal item does reload.
        if (this.object == value) {
            return;
        }

        this.object = value;

        // The helper may be null, and then onReady is called synchronously below.
        objectA = MVItemBase.getObjectForItem(this.object);

        reloadData();

        if (objectA != null) {
            // A listener is added to each new helper. If the view's context is gone by the time
            // the helper reports ready, the callback does nothing.
            objectA.OnBusyListenersOnUI.add(new OnReadyListener() {
                @Override
                public void onReady(Object o) {
                    if (getContext() == null) {
                        return;
                    }
                    MVViewerBase.this.onReady();
                }
            });
            objectA.go();
        }
        else {
            onReady();
        }
	}

    /**
     * Needs objectA to be non-null, so it is only usable after setObject has resolved a helper.
     */
    protected MVFile getBaseFile() {
        return objectA.getBaseFile();
    }

	/**
	 * Subclasses start their own content loading here and then call super. This clears only
	 * mIsLoading, so any flag they set stays in force.
	 */
	protected void onReady() {
		setIsLoading(false);

	}

	public void onInflate(Context context) {
	}
	

	@Override
    public void setContentView(int resourceLayout) {
		super.setContentView(resourceLayout);
		
		// The layout may lack this id, in which case vwBusy is null. Every use of it checks for
		// that.
		vwBusy = findViewById(R.id.vwBusy);
	}
	
	/**
	 * Notified with the busy state and this view on every busy change that is applied.
	 */
	public OnBusyListeners<MVViewerBase> OnBusyListeners = new OnBusyListeners<MVViewerBase>(true);
	protected void reloadTheme() {
		// Uses the theme for the current item and tints the spinner with its first colour. This
		// runs on every reloadLoading.
		MVCompanyTheme theme = MVCompanyTheme.getFor(object);

        if (vwBusy != null) {
            vwBusy.getIndeterminateDrawable().setColorFilter(theme.getColor1(), PorterDuff.Mode.MULTIPLY);
        }
	}

	@Override
    public void onFinishInflate() {
		super.onFinishInflate();

		// All loading flags start false, so a view inflated with nothing pending goes straight to
		// onReady.
		if (isLoading() == false) {
			onReady();
		}
	}

    protected void setIsContentLoading(boolean isContentLoading) {
        this.isContentLoading = isContentLoading;
        reloadLoading();
    }

    protected void setIsObjectLoading(boolean isObjectLoading) {
        this.isObjectLoading = isObjectLoading;
        reloadLoading();
    }

	protected void setIsLoading(final boolean loading) {
		this.mIsLoading = loading;
		reloadLoading();
	}
	protected void reloadLoading() {
		reloadTheme();


        final boolean loading = isLoading();
		// Only a change relative to the last reported state acts. For example, loading becomes
		// true, so the counter goes to 1 and busy shows at once. Then loading becomes false, so
		// the counter goes to 2 and an end is scheduled with token 2. If loading flips true and
		// then false again within 50 ms, the counter reaches 3 and the token-2 run does nothing.
		if (loading != isBusy) {
			isBusyCounter++;
			if (loading) {
				isBusy = loading;
                OnBusyListeners.onState(this.isBusy, MVViewerBase.this);
                if (vwBusy != null) {
				    vwBusy.setVisibility(isBusy ? View.VISIBLE : View.INVISIBLE);
                }
			} else {
                // delay the end of busy state, a newer state change cancels it
                final int pendingBusyCounter = isBusyCounter;
                // The 50 ms delay keeps brief gaps between loads from flickering the spinner off
                // and on.
                ApplicationEx.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the most recently scheduled end-of-busy acts. isBusy, listeners and
                        // the spinner get isLoading() as it is when this runs, so a load restarted
                        // within 50 ms still shows as busy and its own end is seen.
                        if (isBusyCounter == pendingBusyCounter) {
                            isBusy = isLoading();
                            OnBusyListeners.onState(isLoading(), MVViewerBase.this);
                            if (vwBusy != null) {
                                vwBusy.setVisibility(isLoading() ? View.VISIBLE : View.INVISIBLE);
                            }

                            if (mIsInitiallyLoading) {
                                mIsInitiallyLoading = false;
                                onLoaded();
                            }
                        }
                    }
                }, 50);
			}
		}
	}

    /**
     * Builds the view through its public Context-only constructor, so every class returned by
     * getClassForItem needs one. Any reflection failure is printed and null is returned.
     */
    public static MVViewerBase getViewForItem(Context context, MVItem item) {
        try {
            Class<? extends MVViewerBase> viewClass = getClassForItem(item);
            if (viewClass != null) {
                @SuppressWarnings("JavaReflectionMemberAccess")
                Constructor<? extends MVViewerBase> constructor = viewClass.getConstructor(Context.class);
                MVViewerBase resultView = constructor.newInstance(context);
                resultView.setObject(item);
                return resultView;
            }
        }
        catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Class<? extends MVViewerBase> getClassForItem(MVItem item) {
        // A null item or null type falls back to the unsupported viewer, as do types not listed in
        // the switch.
        if (item == null || item.type == null ) {
            return MVViewerUnsupported.class;
        } else
            switch (item.type) {
                case MOVIE:
                    return MVViewerVideo.class;
                case IPPAPP:
                    return MVViewerQuickNote.class;
                case WEBSITE:
                    return MVViewerWeb.class;
                case PDF:
                    return MVViewerPdf.class;
                case QUICKNOTE:
                    return MVViewerWeb.class;
                case IMAGE:
                return MVViewerImage.class;
                case OFFICE:
                    return MVViewerImages.class;
                case BOOKING_ROOM:
                    return MVViewerWeb.class;
                case HTML:
                    return MVViewerWeb.class;
                case BOOKING_VISITS:
                    return MVViewerWeb.class;
                case QUICKSTAT:
                    return MVViewerWeb.class;
                case DELIVERYFLOW:
                    return MVViewerWeb.class;
                default:
                    return MVViewerUnsupported.class;
            }
    }
    // endregion
}
