/*
 * Drives the native engine's lifecycle on the GL thread. nativeInit runs once with the device
 * model and language, and nativeSurfaceCreate and nativeSurfaceChanged run on each surface event.
 * Each frame passes pending plugin messages to native code, renders, then sleeps to pace frames.
 */
package com.nornelin.okey;

import android.opengl.GLSurfaceView;
import android.os.Build;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer implements GLSurfaceView.Renderer {

  /**
   * Keeps nativeInit to one call even when onSurfaceCreated runs again for a new EGL context;
   * onDrawFrame does nothing until this is set.
   */
  boolean initialized = false;

  GLSurfaceView view;

  public DemoRenderer(GLSurfaceView view) {
    this.view = view;
    startTime = System.currentTimeMillis();
    // 20 ms per frame caps the rate at about 50 frames per second.
    msPerFrame = 20;
  }

  long startTime;
  public long msPerFrame;


  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    if (initialized == false) {
      // Passes only the language code, without the country part.
      String locale = ((NgineActivity)view.getContext()).getResources().getConfiguration().locale.getLanguage();
      ((NgineActivity) view.getContext()).nativeInit(Build.MODEL, locale);
      initialized = true;
    }
    ((NgineActivity) view.getContext()).nativeSurfaceCreate();
  }

  public void onSurfaceChanged(GL10 gl, int w, int h) {
    ((NgineActivity) view.getContext()).nativeSurfaceChanged(w, h);
  }

  public void onDrawFrame(GL10 gl) {
    if (initialized) {
      String s;
      try {
        // Each plugin is polled once per frame, and a non-null string is forwarded under the
        // plugin's tag.
        s = ((NgineActivity) view.getContext()).mopub_plugin_view.plugin_handle();
        if (s != null) {
          ((NgineActivity) view.getContext()).nativePluginHandle("mopub", s);
        }
      } catch (Exception e) {
        // Any failure is rethrown unchecked, which ends the GL thread.
        throw new RuntimeException(e);
      }

      try {
        s = ((NgineActivity) view.getContext()).mopub_plugin_view.plugin_handle_interstitial();
        if (s != null) {
          ((NgineActivity) view.getContext()).nativePluginHandle("mopub-interstitial", s);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }

      try {
        s = ((NgineActivity) view.getContext()).billing_plugin.plugin_handle();
        if (s != null) {
          ((NgineActivity) view.getContext()).nativePluginHandle("billing", s);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }

      try {
        ((NgineActivity) view.getContext()).nativeRender();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }

      // dt covers the plugin polling and rendering since the end of the last frame; if that took 8
      // ms, the thread sleeps 12 ms, and if it took 20 ms or more, it does not sleep.
      long dt = (System.currentTimeMillis() - startTime);
      if (dt < msPerFrame) {
        try {
          Thread.sleep(msPerFrame - dt);
        } catch (InterruptedException e) {

        }

      }
      // Reset after the sleep so the next frame measures only its own work.
      startTime = System.currentTimeMillis();
    }
  }
}
