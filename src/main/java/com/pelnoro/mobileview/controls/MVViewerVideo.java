/*
 * Plays one video inside the viewer, preferring a local copy of the file and otherwise streaming
 * from the object's hashed URL. A URI can arrive before or after inflation: loadURI always stores
 * it, and onInflate applies a stored one once the VideoView exists. Playback only runs while the
 * viewer is open: onOpen starts it after a one-second delay, and onClose saves the position and
 * pauses. Each load attaches a new MediaController, which is themed once the video is prepared.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.MediaControllerEx;

public class MVViewerVideo extends MVViewerBase {
    private VideoView mVideoView;
    private MediaController mController;
    private Uri uri;
    /**
     * Playback position in milliseconds, saved by onClose and sought to by startVideo; 0 means
     * play from the start without seeking.
     */
    private int mVideoPosition;

    public MVViewerVideo(Context context) {
        super(context);
    }

    public MVViewerVideo(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public MVViewerVideo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //region Methods: Open/Close
    @Override
    public void onInflate(Context context) {
        setContentView(R.layout.player_view_video);
        mVideoView = findViewById(R.id.vwVideo);
        mVideoView.setZOrderOnTop(true);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                MVCompanyTheme c = MVCompanyTheme.getCurrent();
                MediaControllerEx.styleMediaController(mController, c.getColor1(), c.getColor1());
                // A video prepared while the viewer is closed does not start here; it waits for
                // the delayed start from onOpen.
                if (isOpen()) mVideoView.start();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Shows the controls when playback ends so the user can replay the video.
                mController.show();
            }
        });

        // Applies a URI that onReady delivered before the view was inflated.
        if(uri != null) {
            loadURI(uri);
        }
    }

    /**
     * Runs startVideo on the UI thread after 1000 ms; startVideo checks isOpen again, so a close
     * within that second keeps the video paused.
     */
    private void startVideoPending() {
        ApplicationEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                startVideo();
            }
        }, 1000);
    }

    private void startVideo() {
        if(mVideoView != null && mController != null && isOpen()) {
            // Example: closing at 12000 ms stores 12000, and reopening seeks there; on the first
            // open the value is 0 and no seek happens.
            if(mVideoPosition != 0) {
                mVideoView.seekTo(mVideoPosition);
            }

            mVideoView.start();
        }
    }

    @Override
    public void onOpen() {
        super.onOpen();
        if(mVideoView != null) startVideoPending();

        reloadOverlay();
    }

    @Override
    public void onClose() {
        super.onClose();

        if(mVideoView != null) {
            // Read the position before pausing so reopening resumes where playback stopped.
            mVideoPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
            if(mController != null) mController.hide();
        }
    }

    @Override
    protected void onReady() {
        // Returns without loading while objectA is unavailable or there is no object.
        if (!objectA.isAvailable()) return;
        if (getObject() == null) return;
        if (getBaseFile().getFile().exists()) loadURI(Uri.parse(getBaseFile().getFile().getAbsolutePath()));
        else loadURI(Uri.parse(object.getHashedFileURL()));
    }

    private void loadURI(Uri u) {
        uri = u;

        if(mVideoView != null) {
            try {
                // Each load builds a fresh controller that replaces the previous one; any failure
                // is printed and swallowed, and the URI stays stored.
                mController = new MediaController(mVideoView.getContext());
                mController.setAnchorView(mVideoView);
                mVideoView.setMediaController(mController);
                mVideoView.setVideoURI(uri);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void reloadOverlay() {
        // show the media controller on the ui thread when the overlay is large
        ApplicationEx.runOnUIThread(new Runnable() {
            @Override
            public void run() { if(mController != null && overlayState == MVPlayerOverlayView.MVPlayerOverlayStateConstants.LARGE && isOpen()) mController.show(0); }
        }, 0);
    }
    //endregion
}
