package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.model.MotionModel;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Merges readings from four sensor types into one MotionModel frame, appends completed frames to a
 * CSV buffer, and sends the buffer once it spans RECORDING_TIME.
 */
class KineticMotionManager {
    /**
     * Number of accepted frames after a reset before MOTION_DETECTED broadcasts begin.
     */
    public static final int WINDOW_SIZE = 20;
    /**
     * Completed frames with an empty advertiser ID tolerated before collection stops. The counter
     * is never reset.
     */
    private static final int GAID_RETRIES = 100;
    private KineticMotionService mMotionService;
    private Display mDisplayConfiguration;
    private MotionModel mLastMotion;
    private ArrayList<MotionModel> mRecordedMotion;
    private long frame;
    private String applicationId;
    private boolean mAdRetriesExceeded;
    private int advertiserRetries;
    private StringBuffer stringData;

    // for the rotation
    private float rotationMatrix[];
    private float orientationValues[];
    private double azimuth;
    private double pitch;
    private double roll;


    public KineticMotionManager(KineticMotionService service) {
        mMotionService = service;
        mDisplayConfiguration = ((WindowManager) mMotionService.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        applicationId = mMotionService.getPackageName();
        mLastMotion = new MotionModel();
        mRecordedMotion = new ArrayList<MotionModel>();
        stringData = new StringBuffer();
        frame = 1;
        advertiserRetries = 0;
        mAdRetriesExceeded = false;
        rotationMatrix = new float[9];
        orientationValues = new float[3];
        azimuth = 0.0d;
        pitch = 0.0d;
        roll = 0.0d;
    }

    /**
     * Rounds to five decimals through text, so 0.123456 becomes 0.12346. Locale.US keeps a dot as
     * separator so parseFloat accepts it.
     */
    private float getTruncatedFloat(double value) {
        return Float.parseFloat(String.format(Locale.US, "%.5f", value));
    }

    /**
     * Maps radians into 0 to 360 degrees, so -pi/2 gives -90 + 360 = 270.
     */
    private double calculateAngleInDegrees(float angle) {
        return (Math.toDegrees(angle) + 360) % 360;
    }

    /**
     * Gap to the last stored frame, or 0 when none is stored, so the first frame after a reset is
     * never rejected for a gap.
     */
    private int currentDelta(MotionModel motion){
        if(mRecordedMotion.size() >= 1){
            return (motion.getTimestamp().intValue() - mRecordedMotion.get(mRecordedMotion.size()-1).getTimestamp().intValue());
        }
        else
            return 0;
    }

    /**
     * Span from the first to the last stored frame; needs at least two frames, otherwise 0.
     */
    private int totalRecordingTime() {
        if (mRecordedMotion.size() >= 2) {
            return (mRecordedMotion.get(mRecordedMotion.size() - 1).getTimestamp().intValue() - mRecordedMotion.get(0).getTimestamp().intValue());
        } else
            return 0;
    }

    /**
     * Each event fills one part of mLastMotion. A frame is evaluated only when all parts are set,
     * or all but angles when no game rotation vector sensor exists.
     */
    public void processSensorEvent(SensorEvent event) {
        if (mAdRetriesExceeded) {
            return;
        }
        switch (event.sensor.getType()) {
            case Sensor.TYPE_LINEAR_ACCELERATION: {
                mLastMotion.setAccelerationX(getTruncatedFloat(event.values[0]));
                mLastMotion.setAccelerationY(getTruncatedFloat(event.values[1]));
                mLastMotion.setAccelerationZ(getTruncatedFloat(event.values[2]));
                mLastMotion.accelerationCompleted = true;
                break;
            }
            case Sensor.TYPE_GRAVITY: {
                mLastMotion.setAccelerationGravityX(getTruncatedFloat(event.values[0]));
                mLastMotion.setAccelerationGravityY(getTruncatedFloat(event.values[1]));
                mLastMotion.setAccelerationGravityZ(getTruncatedFloat(event.values[2]));
                mLastMotion.accelerationGravityCompleted = true;
                break;
            }
            case Sensor.TYPE_GYROSCOPE: {
                mLastMotion.setAlpha(getTruncatedFloat(event.values[0]));
                mLastMotion.setBeta(getTruncatedFloat(event.values[1]));
                mLastMotion.setGamma(getTruncatedFloat(event.values[2]));
                mLastMotion.rotationRateCompleted = true;
                break;
            }
            case Sensor.TYPE_GAME_ROTATION_VECTOR: {
                // getOrientation yields azimuth, pitch and roll in radians, in that order.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                azimuth = calculateAngleInDegrees(SensorManager.getOrientation(rotationMatrix, orientationValues)[0]);
                pitch = calculateAngleInDegrees(SensorManager.getOrientation(rotationMatrix, orientationValues)[1]);
                roll = calculateAngleInDegrees(SensorManager.getOrientation(rotationMatrix, orientationValues)[2]);

                mLastMotion.setAlphaAngle(getTruncatedFloat(azimuth));
                mLastMotion.setBetaAngle(getTruncatedFloat(pitch));
                mLastMotion.setGammaAngle(getTruncatedFloat(roll));
                mLastMotion.rotationCompleted = true;
                break;
            }
            default:
                break;
        }

        if ((mLastMotion.isComplete()) ||
                ((!KineticMotionListener.isSensorAvailable(Sensor.TYPE_GAME_ROTATION_VECTOR)) && (mLastMotion.isCompleteWithoutAngles()))) {
            // Rotation at completion time decides orientation: 90 and 270 count as landscape, 0
            // and 180 as portrait.
            int orientation = mDisplayConfiguration.getRotation();
            if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
                mLastMotion.setOrientation(MotionModel.DEVICE_ORIENTATION_LANDSCAPE);
            } else {
                mLastMotion.setOrientation(MotionModel.DEVICE_ORIENTATION_PORTRAIT);
            }
            if (!mMotionService.adTrackingLimited) {
                mLastMotion.setDeviceId(mMotionService.getAdvertiserId());
                // allow collection data
            }
            mLastMotion.setAppId(applicationId);

            // gap of 500 ms or more, or can't fetch advertiser ID: start over
            if ((currentDelta(mLastMotion) >= 500) || (mLastMotion.getDeviceId().equalsIgnoreCase(MotionModel.EMPTY_ADVERTISER_ID))) {
                // Only an empty ID counts toward GAID_RETRIES; a timing gap alone resets without
                // counting.
                if (mLastMotion.getDeviceId().equalsIgnoreCase(MotionModel.EMPTY_ADVERTISER_ID)) {
                    advertiserRetries++;
                    if (advertiserRetries >= KineticMotionManager.GAID_RETRIES) {
                        // ad tracking is not enabled
                        mAdRetriesExceeded = true;
                    }
                }
                // The whole buffered batch is dropped along with this frame, so one gap restarts
                // the RECORDING_TIME span.
                clearRecords();
                mLastMotion = new MotionModel();
            } else {
                mRecordedMotion.add(mLastMotion);
                // The separator goes before each row, so the buffer follows MotionHeaders()
                // directly.
                stringData.append(System.getProperty("line.separator"));
                stringData.append(mLastMotion.encodeCSV());

                if (totalRecordingTime() >= KineticMotionListener.RECORDING_TIME) {
                    // Stops new sensor events for the pause. Sensors return through the resume
                    // timer unless ad tracking blocks it.
                    KineticMotionListener.unregisterSensors();

                    boolean volleyAvailable = true;

                    try {
                        // Checks for Volley at runtime, so a host app without it only logs an
                        // error instead of failing inside KineticNetworkManager.
                        Class.forName("com.android.volley.Request");
                    } catch (ClassNotFoundException e) {
                        volleyAvailable = false;
                        Log.e("KineticSDK", "com.android.volley:volley:1.0.0 missing from gradle file, KineticSDK needs Volley to work properly.");
                    }
                    if (volleyAvailable) {
                        KineticNetworkManager.reportToTransponder(mMotionService.getBaseContext(), MotionModel.MotionHeaders() + stringData.toString());
                    }
                    // The batch is cleared whether or not it was sent.
                    clearRecords();
                }
                // frame counts accepted frames since the last reset. With WINDOW_SIZE 20, the
                // first broadcast comes on the 21st frame.
                if (frame++ > WINDOW_SIZE) {
                    Intent i = new Intent();
                    i.setAction(KineticMotionService.MOTION_DETECTED_ACTION);
                    i.putExtra(KineticMotionService.ACCELERATION_X, mLastMotion.getAccelerationX());
                    i.putExtra(KineticMotionService.ACCELERATION_Y, mLastMotion.getAccelerationY());
                    i.putExtra(KineticMotionService.ACCELERATION_Z, mLastMotion.getAccelerationZ());
                    mMotionService.sendBroadcast(i);
                }
                // A fresh model starts the next frame with all completion flags cleared.
                mLastMotion = new MotionModel();
            }
        }
    }

    private void clearRecords() {
        frame = 1L;
        mRecordedMotion.clear();
        // Deleting up to capacity clears all content, since delete clamps the end to the length.
        stringData.delete(0, stringData.capacity());
    }

    public ArrayList<MotionModel> getRecordedMotion() {
        return mRecordedMotion;
    }

    public boolean isAdRetriesExceeded() {
        return mAdRetriesExceeded;
    }

}
