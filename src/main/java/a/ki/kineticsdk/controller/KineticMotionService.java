package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.ads.AdvertisingIdClient;
import a.ki.kineticsdk.model.MotionModel;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Started and bindable service that owns the sensor pipeline. START_STICKY asks the system to
 * recreate it after it is killed.
 */
public class KineticMotionService extends Service {
    public static final String MOTION_DETECTED_ACTION = "MOTION_DETECTED";
    public static final String ACCELERATION_X = "ACCELERATION_X";
    public static final String ACCELERATION_Y = "ACCELERATION_Y";
    public static final String ACCELERATION_Z = "ACCELERATION_Z";

    private final IBinder mBinder = new LocalBinder();
    private Context localContext;
    private String advertiserId;
    public boolean adTrackingLimited;


    @Override
    public void onCreate() {
        // Runs first because KineticMotionManager's constructor reads system services and the
        // package name from this service.
        KineticMotionListener.getInstance().registerService(this);
        localContext=this.getBaseContext();
        adTrackingLimited = false;
        // Stays empty until the background lookup finishes. Frames completed before then count as
        // advertiser retries.
        advertiserId = MotionModel.EMPTY_ADVERTISER_ID;
        (new Thread(new Runnable() {
            public void run() {
                try {
                    // The advertising ID lookup runs off the main thread. On any exception the
                    // defaults set above remain.
                    AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(localContext);
                    adTrackingLimited = adInfo.isLimitAdTrackingEnabled();
                    if (!adTrackingLimited) {
                        advertiserId = adInfo.getId();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command registers all four sensors again.
        KineticMotionListener.registerSensors();
        (new Thread(new Runnable() {
            public void run() {
            }
        })).start();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        KineticMotionListener.stopSensors();
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    public class LocalBinder extends Binder {
        public KineticMotionService getService() {
            // Return this instance so clients can call public methods
            return KineticMotionService.this;
        }
    }
}
