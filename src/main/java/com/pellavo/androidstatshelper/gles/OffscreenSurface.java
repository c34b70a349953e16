/*
 * Creates a pbuffer surface of a given size on an EglCore's display and config, so that its
 * context can be made current off-screen. makeCurrent binds both the surface and the context to
 * the calling thread. release destroys the surface.
 */
package com.pellavo.androidstatshelper.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/** A pbuffer surface of an EglCore, to make its context current without a window. */
public class OffscreenSurface {
  private final EglCore eglCore;
  private EGLSurface surface;

  public OffscreenSurface(EglCore eglCore, int width, int height) {
    this.eglCore = eglCore;
    int[] attribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
    // This needs eglCore.config, which a successful EglCore constructor sets.
    surface = EGL14.eglCreatePbufferSurface(eglCore.display, eglCore.config, attribs, 0);
    if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
      throw new RuntimeException("unable to create a pbuffer surface");
    }
  }

  public void makeCurrent() {
    if (!EGL14.eglMakeCurrent(eglCore.display, surface, surface, eglCore.context)) {
      throw new RuntimeException("eglMakeCurrent failed");
    }
  }

  public void release() {
    EGL14.eglDestroySurface(eglCore.display, surface);
    surface = EGL14.EGL_NO_SURFACE;
  }
}
