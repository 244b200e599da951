package tv.fenlebex.library.managers.media.impl.playerview;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerViewLayout;

/**
 * The surface the native players render on. It is its own layout wrapper, and it tells the one
 * registered {@link SurfaceCallback} when its surface can be used and when it is gone.
 */
public class NativeSurfaceView extends SurfaceView implements PlayerViewLayout, SurfaceHolder.Callback {

    private static final String TAG = "NativeSurfaceView";

    private SurfaceCallback callback;
    private boolean surfaceReady;
    /**
     * Set when a callback was registered before the surface existed, so that surfaceCreated
     * reports it as prepared instead of only re-attaching the display.
     */
    private boolean preparePending;

    /**
     * A PIP view is drawn above the main player's surface.
     */
    public NativeSurfaceView(Context context, boolean pipMode) {
        super(context);
        if (pipMode) {
            setZOrderMediaOverlay(true);
        }
        getHolder().addCallback(this);
    }

    /**
     * Registers the callback. If the surface can already be used, it is told so at once;
     * otherwise as soon as the surface has been created.
     */
    public void setCallback(SurfaceCallback callback) {
        this.callback = callback;
        if (surfaceReady) {
            preparePending = false;
            callback.onSurfacePrepared();
        } else {
            preparePending = true;
        }
    }

    /**
     * Re-reads whether the holder's surface can be used, before a new stream is prepared on it.
     */
    public void reset() {
        Surface surface = getHolder().getSurface();
        surfaceReady = surface != null && surface.isValid();
    }

    /**
     * Marks the surface as gone; a later setCallback waits for a new one.
     */
    public void release() {
        surfaceReady = false;
    }

    public Surface getSurface() {
        return getHolder().getSurface();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug(TAG, "surfaceCreated");
        surfaceReady = true;
        if (callback != null) {
            if (preparePending) {
                preparePending = false;
                callback.onSurfacePrepared();
            } else {
                callback.attachDisplay();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.debug(TAG, "surfaceChanged " + width + "x" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.debug(TAG, "surfaceDestroyed");
        if (callback != null) {
            callback.releaseSurface();
        } else {
            release();
        }
    }

    @Override
    public void show() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(View.INVISIBLE);
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * The surface is given up while the screen is paused and created again on resume.
     */
    @Override
    public void pause() {
        hide();
    }

    @Override
    public void resume() {
        show();
    }

    /**
     * Implemented by the player that renders on this view.
     */
    public interface SurfaceCallback {

        /**
         * The surface can be used: the pending stream may be set up on it.
         */
        void onSurfacePrepared();

        /**
         * The surface has been destroyed.
         */
        void releaseSurface();

        /**
         * The surface was created again while no stream was waiting for it.
         */
        void attachDisplay();
    }
}
