/*
 * Reads the GPU's vendor, version and renderer strings by briefly creating an EGL context with a
 * 1x1 offscreen surface and making it current, so GLES20 queries can run on the calling thread.
 * The surface and EGL core are released in a finally block once the strings are stored in fields.
 * The getters return "" until GetInfomation has stored a value.
 */
package com.pellavo.androidstatshelper;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.pellavo.androidstatshelper.gles.EglCore;
import com.pellavo.androidstatshelper.gles.OffscreenSurface;

/**
 * Helper for GPU information.
 */
public class GPUHelper {
  private final String TAG = "[XDPerf] GPUHelper";
  private String gpuVendor;
  private String gpuModel;
  private String gpuVersion;
  private String gpuExtensions;
  private final Context context;
  private final String GLExtension_ASTCSupport = "GL_KHR_texture_compression_astc_ldr";
  private int isSupportASTC = -1;

  public GPUHelper(Context context) {
    this.context = context;
  }

  public void GetInfomation() {
    try {
      // create EGL offscreen surface (flags = 2)
      EglCore eglCore = new EglCore(null, 2);
      OffscreenSurface mDummySurface = null;
      try {
        // A 1x1 surface is enough because only a current context is needed, not any drawing.
        mDummySurface = new OffscreenSurface(eglCore, 1, 1);
        mDummySurface.makeCurrent();

        // read gpu informations
        {
          gpuVendor = GLES20.glGetString(GLES20.GL_VENDOR);
          gpuVersion = GLES20.glGetString(GLES20.GL_VERSION);
          gpuModel = GLES20.glGetString(GLES20.GL_RENDERER);
        }
      } finally {
        // release the created surface
        if (mDummySurface != null) {
          mDummySurface.release();
        }
        // The core goes last because the surface was made from it.
        eglCore.release();
      }

      Log.d(TAG, "gpuModel: " + gpuModel + "\n" + "gpuVersion: " + gpuVersion + "\n");
    } catch (Exception e) {
      Log.d(TAG, e.toString());
    }
  }

  public String GetGpuVendor() {
    // Null means GetInfomation has not run, failed, or got null from GL.
    return gpuVendor == null ? "" : gpuVendor;
  }

  public String GetGpuModel() {
    return gpuModel == null ? "" : gpuModel;
  }

  public String GetGpuVersion() {
    return gpuVersion == null ? "" : gpuVersion;
  }
}
