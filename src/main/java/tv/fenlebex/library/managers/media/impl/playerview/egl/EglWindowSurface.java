package tv.fenlebex.library.managers.media.impl.playerview.egl;

import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * EGL window surface on a player's Surface, drawn through an {@link EglCore}
 */
public class EglWindowSurface {

    private final EglCore eglCore;
    private final EGLSurface eglSurface;
    private final Surface surface;
    private final boolean releaseSurface;

    /**
     * @param releaseSurface whether release() also releases the Surface itself
     */
    public EglWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        eglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public void swapBuffers() {
        eglCore.swapBuffers(eglSurface);
    }

    public void release() {
        eglCore.releaseSurface(eglSurface);
        if (releaseSurface) {
            surface.release();
        }
    }
}
