package a.ki.kineticsdk.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide sensor listener with all-static state. registerService must run before
 * registerSensors, unregisterSensors or stopSensors, which use mSensorManager without null checks.
 */
class KineticMotionListener implements SensorEventListener {

    /**
     * Milliseconds of recording per batch, compared with the span between the first and last
     * stored frame timestamps.
     */
    public static final int RECORDING_TIME = 60000;

    private static final int LIVE_SLEEP_TIME = 1;
    /**
     * Pause in milliseconds before sensors are registered again after a batch is sent.
     */
    private static final int STANDARD_SLEEP_TIME = 60000;
    private static KineticMotionService mMotionService;
    private static KineticMotionManager mMotionManager;
    private static SensorManager mSensorManager;
    private static Sensor mAccelerometerSensor;
    private static Sensor mGravitySensor;
    private static Sensor mGyroscopeSensor;
    private static Sensor mRotationVectorSensor;
    private static Timer mResumeTimer;
    private static KineticMotionListener instance = null;

    protected KineticMotionListener() {
    }

    public static KineticMotionListener getInstance() {
        if (instance == null) {
            instance = new KineticMotionListener();
        }
        return instance;
    }

    public void registerService(KineticMotionService service) {
        mMotionService = service;
        mMotionManager = new KineticMotionManager(mMotionService);
        mSensorManager = (SensorManager) mMotionService.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        mGyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
    }

    /**
     * Returns false before registerService has run, which lets processSensorEvent accept frames
     * without angles.
     */
    public static boolean isSensorAvailable(int sensorCode) {
        if (mSensorManager != null) {
            return mSensorManager.getDefaultSensor(sensorCode) != null;
        } else return false;
    }

    public static KineticMotionManager getMotionManager() {
        return mMotionManager;
    }

    public static KineticMotionService getMotionService() {
        return mMotionService;
    }

    public static void registerSensors() {
        mSensorManager.registerListener(KineticMotionListener.getInstance(), mAccelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(KineticMotionListener.getInstance(), mGravitySensor, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(KineticMotionListener.getInstance(), mGyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(KineticMotionListener.getInstance(), mRotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Stops delivery and, unless ad tracking is limited or retries are exhausted, schedules a
     * single re-registration after STANDARD_SLEEP_TIME. Each call replaces mResumeTimer, so
     * stopSensors cancels only the latest timer.
     */
    public static void unregisterSensors() {
        mSensorManager.unregisterListener(KineticMotionListener.getInstance());
        if (mMotionService.adTrackingLimited || mMotionManager.isAdRetriesExceeded()) {
            Log.e("KineticSDK", "KineticSDK needs Ad tracking enabled to work properly.");
        } else {
            // resume recording after a pause
            mResumeTimer = new Timer();
            mResumeTimer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   KineticMotionListener.registerSensors();
                               }
                           }
                    , STANDARD_SLEEP_TIME);
        }
    }

    /**
     * Unlike unregisterSensors, this never schedules a resume; the service calls it from
     * onDestroy.
     */
    public static void stopSensors() {
        mSensorManager.unregisterListener(KineticMotionListener.getInstance());
        if (mResumeTimer != null) {
            mResumeTimer.cancel();
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not in use
    }

    /**
     * Once the manager gives up on the advertiser ID, the next event unregisters all sensors, and
     * nothing here registers them again.
     */
    public void onSensorChanged(SensorEvent event) {
        if (!mMotionManager.isAdRetriesExceeded()) {
            mMotionManager.processSensorEvent(event);
        } else {
            // no ad tracking allowed
            mSensorManager.unregisterListener(KineticMotionListener.getInstance());
            Log.e("KineticSDK", "KineticSDK needs Ad tracking enabled to work properly.");
        }
    }
}
