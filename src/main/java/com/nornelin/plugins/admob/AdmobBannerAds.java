/*
 * Plugin that manages at most one AdMob banner and places it at the position and size the engine
 * asks for. plugin_send posts each event to the UI thread. There, create builds a new banner and
 * replaces any previous one, load requests an ad, show adds the banner and scales it to fit, hide
 * detaches it and destroy releases it. Load, show, hide and destroy do nothing until create has
 * run. The banner sits inside an AdmobNgineView, which draws its children into an offscreen bitmap
 * through a scale matrix and maps touches back through the inverse. Loaded, failed and opened
 * callbacks are queued for the render thread to poll.
 */
package com.nornelin.plugins.admob;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import com.nornelin.plugins.NginePlugin;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.json.JSONException;
import org.json.JSONObject;

// 2) Initialize (create) a new banner ads

// 3) Then you can load, show, hide and destroy it.

public class AdmobBannerAds extends NginePlugin {

    @Override
    public String getPluginPrefix() {
        return "admob-banner";
    }

    /**
     * Wrapper view that holds the AdView. Its plugin field must be set before any ad callback
     * fires, because the listener pushes events through it.
     */
    private class AdmobNgineView extends AbsoluteLayout {

        /**
         * Assigned by the create handler right after construction.
         */
        public AdmobBannerAds plugin;
        public AdView admob_view;

        public AdmobNgineView(Context context, final AdView aview) {
            super(context);

            admob_view = aview;

            final AdmobNgineView self = this;

            // Only load failures, overlay opens and loads reach the engine; leaving the app and
            // closing the overlay send nothing.
            final AdListener listener = new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e("ngine-admob", "OnAdFailed");

                    JSONObject data = new JSONObject();
                    try {
                        data.put("event", "failed");
                    } catch (org.json.JSONException ex) {
                    }
                    // Pushed as {"event":"failed"}; the error code is not included.
                    plugin.pushAdmobEvent(self, data);
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    JSONObject data = new JSONObject();
                    try {
                        // Opening an overlay is reported to the engine as a click.
                        data.put("event", "clicked");
                    } catch (org.json.JSONException ex) {
                    }
                    plugin.pushAdmobEvent(self, data);
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdLoaded() {
                    Log.e("ngine-admob", "OnAdLoaded");

                    JSONObject data = new JSONObject();
                    try {
                        data.put("event", "loaded");
                        // Width and height are given in device pixels, as returned by getAdWidth
                        // and getAdHeight.
                        data.put("width", getAdWidth());
                        data.put("height", getAdHeight());
                    } catch (org.json.JSONException ex) {
                    }
                    plugin.pushAdmobEvent(self, data);
                }
            };

            admob_view.setAdListener(listener);

            addView(admob_view);
        }

        // Return the ad width adapted to the device in px
        public float getAdWidth() {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            AdSize adsize = admob_view.getAdSize();
            // Converts the ad width from dp to pixels using the screen density. For example, the
            // 320 dp BANNER on a density 2.0 screen gives 640.
            return adsize.getWidth() * displayMetrics.density;
        }

        // Return the ad height adapted to the device in px
        public float getAdHeight() {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            AdSize adsize = admob_view.getAdSize();
            // Same conversion for height. For example, the 50 dp BANNER at density 3.0 gives 150.
            return adsize.getHeight() * displayMetrics.density;
        }

        // maintain local double buffers for Canvas
        private Bitmap ngineBitmap;
        /**
         * Stays null until setScale receives a positive width and height; until then, dispatchDraw
         * draws the children directly.
         */
        private Canvas ngineCanvas;
        /**
         * Kept next to scaleMatrix so invalidated rectangles can be scaled without reading the
         * matrix.
         */
        private float scaleX = 1, scaleY = 1;
        private Matrix scaleMatrix = new Matrix();
        private Matrix scaleMatrixInvCache = new Matrix();
        /**
         * Tells whether scaleMatrixInvCache matches the current scaleMatrix; setScale clears it.
         */
        private boolean scaleMatrixInvCached = false;

        // insert a double-buffer into the hierarchy

        protected void dispatchDraw(Canvas canvas) {
            // render to internal canvas buffer
            if (ngineCanvas != null) {
                // Clearing to fully transparent stops pixels from the previous frame staying where
                // the ad no longer draws.
                ngineCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // Children render into the offscreen bitmap first, scaled by scaleMatrix. The
                // bitmap is then drawn over the full bounds of the real canvas.
                ngineCanvas.setMatrix(scaleMatrix);
                super.dispatchDraw(ngineCanvas);

                // post for display
                canvas.save();

                // note: assume input canvas is sized same as width x height we were scaled
                canvas.drawBitmap(ngineBitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                canvas.restore();

            } else
                super.dispatchDraw(canvas);
        }

        /**
         * The bitmap is reallocated only when none exists or its size differs. A zero or negative
         * size keeps the old buffers, or none at all.
         */
        public void setScale(float sx, float sy, int width, int height) {
            if ((ngineCanvas == null) || (ngineBitmap == null) || (ngineBitmap.getWidth() != width) || (ngineBitmap.getHeight() != height)) {
                if ((width > 0) && (height > 0)) {
                    // ARGB_8888 keeps an alpha channel, so the transparent clear shows through
                    // when the bitmap is drawn.
                    ngineBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    ngineCanvas = new Canvas(ngineBitmap);
                }
            }

            scaleX = sx;
            scaleY = sy;
            // Scaling about the origin 0,0 anchors the scaled content at the top-left corner.
            scaleMatrix = new Matrix();
            scaleMatrix.setScale(sx, sy, 0, 0);
            // the cached inverse belongs to the previous matrix
            scaleMatrixInvCached = false;
            setWillNotDraw(false);

            // also enable the drawing cache
            setDrawingCacheEnabled(true);
            setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
        }

        // scale invalidated region and propagate to the system

        public ViewParent invalidateChildInParent(int[] location, Rect r) {
            // The whole view is invalidated first, because the bitmap must be redrawn even when
            // only part of a child changed.
            invalidate();

            // Child coordinates are multiplied by the scale. For example, with scaleX 2 a dirty
            // rect spanning left 10 to right 40 becomes 20 to 80.
            Rect rScaled = new Rect((int)(r.left * scaleX),
                    (int)(r.top * scaleY),
                    (int)(r.right * scaleX),
                    (int)(r.bottom * scaleY));

            return super.invalidateChildInParent(location, rScaled);
        }

        // Intercept touch events

        public boolean dispatchTouchEvent(MotionEvent ev) {
            // MotionEvent.transform exists only from Honeycomb onward; on older versions touches
            // pass through unscaled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                ev.transform(getInvMatrix());
            return super.dispatchTouchEvent(ev);
        }

        /**
         * Inverts scaleMatrix at most once after each setScale. If the matrix cannot be inverted,
         * for example when a scale is zero, invert returns false and leaves the cache as it was.
         */
        private Matrix getInvMatrix() {
            if (!scaleMatrixInvCached)
                scaleMatrix.invert(scaleMatrixInvCache);
            scaleMatrixInvCached = true;

            return scaleMatrixInvCache;
        }
    }

    public AdmobBannerAds(Context context) {
        super(context);

        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
    }

    @Override
    public boolean shouldAddToView() {
        // Unlike the base class, asks for this layout to be added to the view, because the banner
        // is shown inside it.
        return true;
    }

    void pushAdmobEvent(AdmobNgineView view, JSONObject data) {
        // All banner events are queued under the one name "admob-banner", and the JSON data tells
        // which kind of event it is.
        pushEvent("admob-banner", data);
    }

    /**
     * Lock around ad_view; each handler reads or replaces ad_view while holding it.
     */
    private Object ad_view_sync = new Object();
    /**
     * The current banner wrapper; null before create and after destroy.
     */
    private AdmobNgineView ad_view = null;

    public String plugin_send(final String _event, final JSONObject json_obj) {
        // Captured for use inside the anonymous runnables, where this refers to the runnable.
        final AdmobBannerAds self = this;

        try {
            // Each branch only posts work and returns; the JSON fields are read later, on the UI
            // thread.
            if (_event.equals("admob-banner-create")) {
                self.runOnUiThread(new SafeRunnable() {
                    @Override
                    public void Run() {
                            try {
                                // BANNER is a fixed-size ad, so show scales it instead of resizing
                                // it.
                                AdView adView = new AdView(self.getContext());
                                adView.setAdSize(AdSize.BANNER);
                                // A missing unit_id throws here, before anything is replaced, so
                                // an existing banner survives a bad create.
                                adView.setAdUnitId(json_obj.getString("unit_id"));

                                AdmobNgineView ngineView = new AdmobNgineView(self.getContext(), adView);
                                ngineView.plugin = self;
                                synchronized (self.ad_view_sync) {
                                    // A banner from an earlier create is detached and destroyed.
                                    if (self.ad_view != null) {
                                        self.removeView(self.ad_view);
                                        // The old AdView is destroyed as well as detached.
                                        self.ad_view.admob_view.destroy();
                                    }
                                    // The new banner is not added to the layout here; the show
                                    // handler adds it.
                                    self.ad_view = ngineView;
                                }
                            } catch (org.json.JSONException ex) {
                                Log.e("ngine-admob", ex.toString());
                            }
                    }
                });
            } else if (_event.equals("admob-banner-load")) {
                self.runOnUiThread(new SafeRunnable() {
                    @Override
                    public void Run() {
                        synchronized (self.ad_view_sync) {
                            AdmobNgineView nv = self.ad_view;
                            if (nv != null) {
                                // The result, loaded or failed, arrives later through the
                                // listener.
                                nv.admob_view.loadAd(new AdRequest.Builder().build());
                            }
                        }
                    }
                });
            } else if (_event.equals("admob-banner-show")) {
                self.runOnUiThread(new SafeRunnable() {
                    @Override
                    public void Run() {
                            try
                            {
                                synchronized (self.ad_view_sync) {
                                    AdmobNgineView nv = self.ad_view;
                                    if (nv != null) {
                                        // width, height, left and top are read as doubles and
                                        // later truncated to whole pixels.
                                        float view_width = (float)json_obj.getDouble("width");
                                        float view_height = (float)json_obj.getDouble("height");

                                        float scale_x = 1.0f;
                                        float scale_y = 1.0f;

                                        // determine how we should scale this widget
                                        if (nv.getAdWidth() > 0)
                                            scale_x = view_width / nv.getAdWidth();

                                        // Example: a 320x50 dp banner at density 2.0 measures
                                        // 640x100 px, and a requested 960x150 rectangle gives a
                                        // scale of 1.5 on both axes. A measured size of zero
                                        // leaves that scale at 1.
                                        if (nv.getAdHeight() > 0)
                                            scale_y = view_height / nv.getAdHeight();

                                        // The banner is added only if it is not already a child,
                                        // so repeated shows just rescale and move it.
                                        int ngine_index = self.indexOfChild(nv);
                                        if (ngine_index == -1)
                                            self.addView(nv);

                                        // The offscreen bitmap takes the requested size, which
                                        // dispatchDraw assumes is the size of the canvas it
                                        // receives.
                                        nv.setScale(scale_x, scale_y, (int)view_width, (int)view_height);

                                        // Controls the position of the banner
                                        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams((int)view_width, (int)view_height, (int)json_obj.getDouble("left"), (int)json_obj.getDouble("top"));
                                        // The plugin's own layout is moved to left and top, so the
                                        // banner is positioned by moving its parent.
                                        self.setLayoutParams(params);

                                        // this view is handling scaling etc.
                                        // the matrix transform is mirrored by
                                        // AdmobNgineView to also properly
                                        // clip/scale/transform mouse input
                                        nv.setLayoutParams(new AbsoluteLayout.LayoutParams((int) view_width, (int) view_height, 0, 0));
                                    }
                                }
                            }
                            catch (org.json.JSONException ex)
                            {
                                Log.e("ngine-admob", ex.toString());
                            }
                    }
                });
            } else if (_event.equals("admob-banner-hide")) {
                self.runOnUiThread(new SafeRunnable() {
                    @Override
                    public void Run() {
                        synchronized (self.ad_view_sync) {
                            AdmobNgineView nv = self.ad_view;
                            if (nv != null) {
                                // Hide only detaches the banner. The AdView and its loaded ad are
                                // kept, so a later show can add it back without a new create.
                                int ngine_index = self.indexOfChild(nv);
                                if (ngine_index != -1)
                                    self.removeView(nv);
                            }
                        }
                    }
                });
            } else if (_event.equals("admob-banner-destroy")) {
                self.runOnUiThread(new SafeRunnable() {
                    @Override
                    public void Run() {
                        synchronized (self.ad_view_sync) {
                            AdmobNgineView nv = self.ad_view;
                            if (nv != null) {
                                int ngine_index = self.indexOfChild(nv);
                                if (ngine_index != -1)
                                    self.removeView(nv);
                                // The AdView is destroyed even if it was already hidden and
                                // detached.
                                nv.admob_view.destroy();
                                // After this, load, show and hide do nothing until the next
                                // create.
                                self.ad_view = null;
                            }
                        }
                    }
                });
            }
        }
        catch (Exception ex)
        {
            // Catches only exceptions thrown while posting; errors inside the runnables are
            // handled there or by SafeRunnable.
            Log.e("ngine-admob", _event + " - " + json_obj.toString() + " -- " + ex.toString());
        }

        // Every event returns null, so the engine gets no reply from this plugin.
        return null;
    }


}
