/*
 * Sets up an EGL display and a GLES context whose config suits 8-bit RGBA pbuffer surfaces. The
 * constructor initializes the default display. It tries a GLES 3 context when FLAG_TRY_GLES3 is
 * set, and falls back to GLES 2 when the flag is clear or that attempt fails. createContext
 * records the config it chose. OffscreenSurface reads the package-private display, config and
 * context fields directly. release resets display to EGL_NO_DISPLAY, so a surface released after
 * it would pass that value to EGL.
 */
package com.pellavo.androidstatshelper.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;

/** An EGL display and a GLES context on it, for surfaces that need no window. */
public class EglCore {
  /** Asks for a GLES 3 context first, then falls back to GLES 2. */
  public static final int FLAG_TRY_GLES3 = 2;

  EGLDisplay display = EGL14.EGL_NO_DISPLAY;
  EGLConfig config;
  EGLContext context;

  /** Throws a RuntimeException when the machine gives no EGL display or GLES context. */
  public EglCore(EGLContext sharedContext, int flags) {
    display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    int[] version = new int[2];
    // eglInitialize writes the EGL major and minor version into version[0] and version[1]. Neither
    // value is read afterwards.
    if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
      throw new RuntimeException("unable to initialize EGL14");
    }
    // A null shared context becomes EGL_NO_CONTEXT, so the new context shares no GL objects with
    // another.
    EGLContext shared = sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext;
    if ((flags & FLAG_TRY_GLES3) != 0) {
      context = createContext(shared, 3);
    }
    // context is still null here when the flag was clear or the GLES 3 attempt returned null.
    if (context == null) {
      context = createContext(shared, 2);
    }
    if (context == null) {
      throw new RuntimeException("unable to create a GLES context");
    }
  }

  private EGLContext createContext(EGLContext shared, int version) {
    int renderableType = version == 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
    int[] attribs = {
      EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
      EGL14.EGL_RENDERABLE_TYPE, renderableType, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
      EGL14.EGL_NONE
    };
    EGLConfig[] configs = new EGLConfig[1];
    int[] numConfigs = new int[1];
    // Only one config is asked for. A count of 0 means nothing matched, and null lets the
    // constructor fall back to GLES 2 or throw.
    if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
      return null;
    }
    int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE};
    EGLContext created = EGL14.eglCreateContext(display, configs[0], shared, contextAttribs, 0);
    if (created == null || created == EGL14.EGL_NO_CONTEXT) {
      return null;
    }
    // config is written only on success, so after a failed GLES 3 attempt it ends up holding the
    // GLES 2 config.
    config = configs[0];
    return created;
  }

  public void release() {
    // Unbinds the context from the calling thread before destroying it and terminating the
    // display.
    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
    EGL14.eglDestroyContext(display, context);
    EGL14.eglReleaseThread();
    EGL14.eglTerminate(display);
    display = EGL14.EGL_NO_DISPLAY;
  }
}
