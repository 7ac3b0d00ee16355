package com.zallador.xuebacamera.MyCamera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells from the accelerometer whether the phone is held upright (portrait) or sideways
 * (landscape). The camera screen itself stays locked to portrait, so this is the only way
 * CameraProcess learns how the photo must be rotated (90 in portrait, 0 in landscape).
 *
 * One shared instance: MainActivity starts and stops the listening, CameraProcess only reads
 * isPortrait().
 */
public class ScreenSwitchUtils {

    /**
     * How much larger (m/s²) one axis of gravity must be than the other before the reading
     * counts. Near the diagonal (about 6° either side of 45°) or with the phone lying flat, the
     * previous state is kept.
     */
    private static final float MARGIN = 1.5f;

    private static ScreenSwitchUtils mInstance;

    private SensorManager mSensorManager;
    private boolean isPortrait = true;

    private final SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[0] is gravity along the screen's short side (x), values[1] along its long
            // side (y). Upright, gravity pulls along y; sideways, along x.
            float x = Math.abs(event.values[0]);
            float y = Math.abs(event.values[1]);
            if (y > x + MARGIN) {
                isPortrait = true;
            } else if (x > y + MARGIN) {
                isPortrait = false;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private ScreenSwitchUtils(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static synchronized ScreenSwitchUtils init(Context context) {
        if (mInstance == null) {
            mInstance = new ScreenSwitchUtils(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Starts listening to the accelerometer while activity is visible (call from onStart). Until
     * the first reading arrives the phone counts as portrait, the camera screen's own
     * orientation.
     */
    public void start(Activity activity) {
        isPortrait = true;
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(mListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Stops listening (call from onStop). isPortrait keeps the last state.
     */
    public void stop() {
        mSensorManager.unregisterListener(mListener);
    }

    public boolean isPortrait() {
        return isPortrait;
    }
}
