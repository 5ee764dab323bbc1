/*
 * Hosts a DemoRenderer and forwards gyroscope, accelerometer and touch input to native methods on
 * the NgineActivity that owns this view. Each handler reads its input on the calling thread, then
 * hands a Runnable to queueEvent, so the native call runs on the GL thread, the same thread that
 * drives the renderer's native callbacks. Touch events are copied with obtainNoHistory before
 * being queued, and the copy is recycled once the native call returns. The context must be an
 * NgineActivity, or every cast here fails.
 */
package com.nornelin.okey;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

class DemoGLSurfaceView extends GLSurfaceView implements SensorEventListener {
  public DemoGLSurfaceView(Context context) {
    super(context);
    // Asks for an EGL config without a depth buffer; this must come before setRenderer.
    setEGLConfigChooser(false);
    mRenderer = new DemoRenderer(this);
    // Starts the GL rendering thread, which runs the renderer's callbacks and every queued
    // Runnable.
    setRenderer(mRenderer);
  }

  public DemoRenderer mRenderer;

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
      // The readings are copied into primitives so the queued Runnable keeps them even if the
      // framework reuses the event object after this callback.
      final float sensor_x = event.values[0];
      final float sensor_y = event.values[1];
      final float sensor_z = event.values[2];

      queueEvent(new Runnable() {
        public void run() {
          ((NgineActivity) getContext()).nativeGyroscope(sensor_x, sensor_y, sensor_z);
        }
      });
    }

    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      final float ax = event.values[0];
      final float ay = event.values[1];
      final float az = event.values[2];

      // Captures the readings through init instead of final locals; the effect is the same as in
      // the gyroscope branch.
      queueEvent(new Runnable() {
        float sensor_x;
        float sensor_y;
        float sensor_z;

        Runnable init(float _x, float _y, float _z) {
          sensor_x = _x;
          sensor_y = _y;
          sensor_z = _z;
          return this;
        }

        public void run() {
          ((NgineActivity) getContext()).nativeAccelerometer(sensor_x, sensor_y, sensor_z);
        }
      }.init(ax, ay, az));
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // Events that are null or have no pointers are dropped, but they are still reported as
    // consumed.
    if (event != null && event.getPointerCount() > 0) {
      queueEvent(new Runnable() {
        MotionEvent m_event;

        Runnable init(MotionEvent evt) {
          m_event = evt;
          return this;
        }

        public void run() {

          int touchEventID = -1;
          // Down and pointer-down map to 0, up and pointer-up to 1, move and outside to 2, and
          // cancel to 3; any other action still reaches native code as -1.
          switch (m_event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
              touchEventID = 0;
              break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
              touchEventID = 1;
              break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
              touchEventID = 2;
              break;
            case MotionEvent.ACTION_CANCEL:
              touchEventID = 3;
              break;
          }

          // For actions other than the pointer ones, the pointer-index bits are zero, so
          // actionIndex stays 0.
          int actionIndex = 0;
          int[] pointerIds = new int[m_event.getPointerCount()];
          float[] x_values = new float[m_event.getPointerCount()];
          float[] y_values = new float[m_event.getPointerCount()];
          float[] pressure_values = new float[m_event.getPointerCount()];
          for (int i = 0; i < m_event.getPointerCount(); i++) {
            pointerIds[i] = m_event.getPointerId(i);
            x_values[i] = m_event.getX(i);
            y_values[i] = m_event.getY(i);
            pressure_values[i] = m_event.getPressure(i);
            // Pulls the pointer index out of the upper action bits; for a second finger going
            // down, the action is 0x0105, which gives masked action 5 (pointer-down, id 0) and
            // index (0x0100 >> 8) = 1.
            if (i == (m_event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT) {
              actionIndex = i;
            }
          }
          ((NgineActivity) getContext()).nativeTouch(touchEventID, actionIndex, pointerIds, x_values, y_values, pressure_values);
          // Frees the copy made by obtainNoHistory, since nothing else refers to it.
          m_event.recycle();
        }

      }.init(MotionEvent.obtainNoHistory(event)));
    }
    // Always reports the event as handled, so the view keeps receiving the rest of the gesture.
    return true;
  }

}
