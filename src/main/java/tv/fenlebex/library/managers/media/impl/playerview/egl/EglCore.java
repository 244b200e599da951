/*
 * Sets up EGL for OpenGL ES 2 drawing on the default display in three steps: initialize the
 * display, pick an RGBA 8888 config that can render ES 2, then create one context. If any step
 * fails, the constructor throws RuntimeException. The package-private methods create, bind, swap
 * and destroy window surfaces with that same display, config and context, as EglWindowSurface
 * does. Surfaces are made between construction and release(). After release() the fields hold the
 * EGL "no display" and "no context" values, so the object cannot be used again.
 */
package tv.fenlebex.library.managers.media.impl.playerview.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * EGL display and OpenGL ES 2 context for drawing on a player's surface
 */
public class EglCore {

    private EGLDisplay display;
    private EGLContext context;
    private EGLConfig config;

    /**
     * @throws RuntimeException if EGL cannot be set up
     */
    public EglCore() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // eglInitialize writes the major version into index 0 and the minor version into index 1
        // of this array.
        int[] version = new int[2];
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("Unable to initialize EGL");
        }
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one matching config. The call can succeed with no match, so count[0] ==
        // 0 is checked as well.
        if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("No EGL config for OpenGL ES 2");
        }
        config = configs[0];
        // Requests an ES 2 context, which matches the ES2 renderable bit required of the config
        // above.
        int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("Unable to create EGL context");
        }
    }

    EGLSurface createWindowSurface(Surface surface) {
        int[] surfaceAttributes = { EGL14.EGL_NONE };
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttributes, 0);
        // Both null and EGL_NO_SURFACE are treated as failure.
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("Unable to create EGL window surface");
        }
        return eglSurface;
    }

    void makeCurrent(EGLSurface eglSurface) {
        // The same surface is used for drawing and for reading.
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    void swapBuffers(EGLSurface eglSurface) {
        EGL14.eglSwapBuffers(display, eglSurface);
    }

    void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(display, eglSurface);
    }

    /**
     * Destroys the context and terminates the display; the object cannot be used afterwards.
     */
    public void release() {
        // Unbinds any surface and context from the calling thread first, so the context is no
        // longer current when it is destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(display);
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
    }
}
