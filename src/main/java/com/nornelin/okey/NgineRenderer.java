/*
 * GLSurfaceView renderer that drives the native engine from the GL thread. The first
 * onSurfaceCreated initializes the engine with the device model and language. A later call means
 * the old GL context was lost, so the engine is told about that before the surface is created
 * again. Each frame passes at most one pending message per plugin to the engine, renders, and then
 * sleeps so that a frame takes at least 20 ms.
 */
package com.nornelin.okey;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import com.nornelin.plugins.NginePlugin;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//
// GL renderer
//

class NgineRenderer implements GLSurfaceView.Renderer
{
    /**
     * Set once nativeInit has run. It separates the first surface creation from a recreation after
     * the context was lost.
     */
    boolean initialized;
    NgineGLSurfaceView view;
    long startTime;
    /**
     * 1000 / 50 = 20 ms, so frames come at most about 50 times per second.
     */
    public long msPerFrame;

    public NgineRenderer(NgineGLSurfaceView the_view)
    {
        super();

        initialized = false;

        Log.e("ngine", "Created NgineRenderer");
        this.view = the_view;

        // Start of the first frame's timing window.
        startTime = System.currentTimeMillis();

        // clamp render to 50 fps at the most
        msPerFrame = 1000 / 50;
    }

    public void onSurfaceCreated(GL10 unused, EGLConfig config)
    {
        Log.d("ngine", String.format("NgineRenderer.onSurfaceCreated initialized: %b", initialized));

        if (initialized)
        {
            Log.e("ngine", "   !!!!!!!!!!!!!!!!!!!!!!!!!");
            Log.e("ngine", "   !!  CONTEXT DESTROYED  !!");
            Log.e("ngine", "   !!!!!!!!!!!!!!!!!!!!!!!!!");
            ((NgineActivity) view.getContext()).nativeSurfaceContextDestroyed();
        }

        // Runs only on the first creation; after that, initialized stays true for as long as this
        // renderer exists.
        if (!initialized)
        {
            // The language code from the locale, for example "en".
            String languageCode = ((NgineActivity) view.getContext()).getResources().getConfiguration().locale.getLanguage();
            ((NgineActivity) view.getContext()).nativeInit(Build.MODEL, languageCode);
            initialized = true;
        }

        ((NgineActivity) view.getContext()).nativeSurfaceCreate();
    }

    public void onSurfaceChanged(GL10 unused, int width, int height)
    {
        Log.d("ngine", String.format("NgineRenderer.onSurfaceChanged %d %d", width, height));

        ((NgineActivity) view.getContext()).nativeSurfaceChanged(width, height);
    }

    public void onDrawFrame(GL10 unused)
    {
        // Frames drawn before nativeInit has run are skipped entirely.
        if (initialized)
        {
            processPluginMessages();

            try
            {
                ((NgineActivity) view.getContext()).nativeRender();
            }
            catch (Exception ex)
            {
                // Any exception from the native render is rethrown unchecked so that it is not
                // swallowed on the GL thread.
                throw new RuntimeException(ex);
            }

            // clamp render to minimum ms
            // synthesize VSYNC
            long timeDiff = System.currentTimeMillis() - startTime;
            // Example: if the work since the last reset took 7 ms, the thread sleeps 13 ms. If it
            // took 25 ms, there is no sleep and the next frame starts at once.
            if (timeDiff < msPerFrame)
            {
                try
                {
                    Thread.sleep(msPerFrame - timeDiff);
                }
                catch (InterruptedException ex)
                {

                }
            }

            // The timing window restarts here, so the next difference also counts time spent
            // outside onDrawFrame, such as the buffer swap.
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Polls each plugin once per frame, so a plugin with several queued messages delivers one per
     * frame. A null Message is sent as an empty string; otherwise the JSON text is sent.
     */
    private void processPluginMessages()
    {
        for (NginePlugin plugin: ((NgineActivity) view.getContext()).plugins)
        {
            NginePlugin.HandleMessage pm = plugin.plugin_handle();
            if (pm != null)
            {
                String str = "";
                if (pm.Message != null)
                    str = pm.Message.toString();

                ((NgineActivity) view.getContext()).nativePluginHandleThreadSafe(pm.Name, str);
            }
        }
    }
}
