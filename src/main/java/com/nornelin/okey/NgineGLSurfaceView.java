/*
 * GL surface view that owns the native engine's renderer and forwards input to it. Gyroscope and
 * accelerometer readings and touch events arrive on the UI thread. Each one is copied into a
 * Runnable and passed to queueEvent, so the native calls on NgineActivity run on the GL rendering
 * thread in order with rendering. The hosting Context must be an NgineActivity, because every
 * forwarded call casts getContext() to it.
 */
package com.nornelin.okey;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

//
// Simple implementation of a Ngine GL surface view.
//

class NgineGLSurfaceView extends GLSurfaceView implements SensorEventListener
{
    public NgineGLSurfaceView(Context context)
    {
        super(context);

        Log.e("ngine", "Created NgineGLSurfaceView");

        // The renderer keeps a reference back to this view and reaches the activity through it.
        mRenderer = new NgineRenderer(this);

        // false asks for an EGL config without a depth buffer. This call has to come before
        // setRenderer.
        setEGLConfigChooser(false);
        setRenderer(mRenderer);
        // Keeps the EGL context across a pause where the device allows it. NgineRenderer still
        // detects a lost context on its next surface creation.
        setPreserveEGLContextOnPause(true);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // The readings are copied into final locals now because the sensor framework may reuse
            // the event object after this callback returns.
            final float sensor_x = event.values[0];
            final float sensor_y = event.values[1];
            final float sensor_z = event.values[2];

            queueEvent(new Runnable() {
                // This method will be called on the rendering
                // thread:
                public void run() {
                    ((NgineActivity) getContext()).nativeGyroscope(sensor_x, sensor_y, sensor_z);
                }
            });
        }

        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // A local class carries the three readings by value into the queued task, with the
            // same effect as the final locals in the gyroscope branch.
            class accelerometerRunnable implements Runnable {
                float sensor_x;
                float sensor_y;
                float sensor_z;

                accelerometerRunnable(float x, float y, float z){
                    sensor_x = x;
                    sensor_y = y;
                    sensor_z = z;
                }

                public void run() {
                    ((NgineActivity) getContext()).nativeAccelerometer(sensor_x, sensor_y, sensor_z);
                }
            }
            queueEvent(new accelerometerRunnable(event.values[0],event.values[1],event.values[2]));
        }


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // Events with no pointers are dropped, but the method still reports them as consumed.
        if (event != null && event.getPointerCount() > 0)
        {
            class touchEventRunnable implements Runnable
            {
                MotionEvent m_event;

                touchEventRunnable(MotionEvent event)
                {
                    m_event = event;
                }

                public void run()
                {
                    // convert event type to ngine type
                    int event_type;

                    // Masking off the pointer index lets ACTION_POINTER_DOWN and ACTION_POINTER_UP
                    // match whichever pointer changed. The engine codes are 0 down, 1 up, 2 move,
                    // 3 cancel and -1 for anything else.
                    switch (m_event.getAction() & MotionEvent.ACTION_MASK)
                    {
                        case MotionEvent.ACTION_DOWN: event_type = 0; break;
                        case MotionEvent.ACTION_POINTER_DOWN: event_type = 0; break;
                        case MotionEvent.ACTION_UP: event_type = 1; break;
                        case MotionEvent.ACTION_POINTER_UP: event_type = 1; break;
                        case MotionEvent.ACTION_MOVE: event_type = 2; break;
                        case MotionEvent.ACTION_OUTSIDE: event_type = 2; break;
                        case MotionEvent.ACTION_CANCEL: event_type = 3; break;
                        default: event_type = -1; break;    // ACTION_HOVER_MOVE, ACTION_SCROLL, ACTION_HOVER_ENTER, ACTION_HOVER_EXIT, ACTION_BUTTON_PRESS, ACTION_BUTTON_RELEASE
                    }

                    // Every active pointer is captured, not only the one that changed, so the
                    // engine sees the whole multi-touch state.
                    int[] pointer_ids = new int[m_event.getPointerCount()];
                    float[] xs = new float[m_event.getPointerCount()];
                    float[] ys = new float[m_event.getPointerCount()];
                    float[] pressures = new float[m_event.getPointerCount()];

                    // Index of the pointer the action applies to. For example, when a second
                    // finger goes down, getAction() carries index 1 in its pointer-index bits, so
                    // the loop sets this to 1. For ACTION_DOWN and ACTION_MOVE those bits are 0,
                    // so it stays 0.
                    int action_index = 0;

                    for (int i = 0; i < m_event.getPointerCount(); ++i)
                    {
                        pointer_ids[i] = m_event.getPointerId(i);
                        xs[i] = m_event.getX(i);
                        ys[i] = m_event.getY(i);
                        pressures[i] = m_event.getPressure(i);

                        // Determine the appropriate index for the specified pointer.
                        if (i == ((m_event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT))
                            action_index = i;
                    }

                    ((NgineActivity) getContext()).nativeTouch(event_type, action_index, pointer_ids, xs, ys, pressures);
                    // The copy from obtainNoHistory is owned by this task and is recycled after
                    // the native call, so it must not be used afterwards.
                    m_event.recycle();
                }
            }

            // Note that event is only valid here -- it references internal data
            // that could be changed as soon as we return.  We copy the event
            // immediately into a local MotionEvent (local to the closure passed
            // to queueEvent) and access this from the Runnable method.
            queueEvent(new touchEventRunnable(MotionEvent.obtainNoHistory(event)));
        }

        // Always true, so the view keeps receiving the rest of each gesture.
        return true;
    }

    /**
     * Created once in the constructor and handed to setRenderer.
     */
    public NgineRenderer mRenderer;
}
