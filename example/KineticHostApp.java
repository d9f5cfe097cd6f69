/*
 * Example host app: runs KineticSDK under Robolectric the way an app does, and plays the device and
 * Google Play services for it. Run from the README:
 *   mvn -q test -Pexample -Dreadings=FILE -Dkinetic.api.url=URL [-DlimitAdTracking=true]
 * FILE holds one sensor reading a line: milliseconds from the start, the sensor kind (the name of an
 * android.hardware.Sensor TYPE_ constant in lower case, such as linear_acceleration) and its values.
 */
import a.ki.kineticsdk.controller.KineticMotionService;
import a.ki.kineticsdk.model.MotionModel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import gms.AdvertisingIdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KineticHostApp {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's android.util.Log output to standard output, so the SDK's log lines
        // appear beside the printed broadcasts.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Installed before the service is created, so its advertiser ID lookup finds a binder.
        // Boolean.getBoolean gives false when limitAdTracking is not set.
        new AdvertisingIdService(Boolean.getBoolean("limitAdTracking")).install(app);

        // the device: a sensor for each kind that the readings name
        List<String> readings = Files.readAllLines(Paths.get(System.getProperty("readings")));
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Map<String, Sensor> sensors = new HashMap<String, Sensor>();
        for (String reading : readings) {
            // Field 1 is the sensor kind. A blank line or a line with one field throws here, so
            // the file must not have either.
            String kind = reading.trim().split("\\s+")[1];
            if (!sensors.containsKey(kind)) {
                // For example, linear_acceleration becomes TYPE_LINEAR_ACCELERATION. A name with
                // no such constant throws NoSuchFieldException. Each kind gets exactly one sensor.
                sensors.put(kind, ShadowSensor.newInstance(Sensor.class.getField("TYPE_" + kind.toUpperCase()).getInt(null)));
                shadowOf(sensorManager).addSensor(sensors.get(kind));
            }
        }

        // the app: receive the detected motion, start the service and bind to it
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println(KineticMotionService.MOTION_DETECTED_ACTION
                        + " x=" + intent.getSerializableExtra(KineticMotionService.ACCELERATION_X)
                        + " y=" + intent.getSerializableExtra(KineticMotionService.ACCELERATION_Y)
                        + " z=" + intent.getSerializableExtra(KineticMotionService.ACCELERATION_Z));
            }
        }, new IntentFilter(KineticMotionService.MOTION_DETECTED_ACTION), Context.RECEIVER_NOT_EXPORTED);
        ServiceController<KineticMotionService> controller = Robolectric.buildService(KineticMotionService.class).create().startCommand(0, 1);
        Intent bindIntent = new Intent(app, KineticMotionService.class);
        // Robolectric's buildService does not go through bindService, so the binder is taken
        // straight from onBind.
        KineticMotionService service = ((KineticMotionService.LocalBinder) controller.get().onBind(bindIntent)).getService();
        // Waits at most 1000 rounds of 10 ms for the lookup. It stops early once an ID is set or
        // tracking is limited. Idling lets the tasks posted to the main looper run.
        for (int i = 0; i < 1000 && !service.adTrackingLimited && service.getAdvertiserId().equals(MotionModel.EMPTY_ADVERTISER_ID); i++) {
            idle(10);
        }
        System.out.println("Advertiser ID: " + service.getAdvertiserId());

        long start = System.currentTimeMillis();
        for (String reading : readings) {
            String[] fields = reading.trim().split("\\s+");
            // Waits until the reading's offset has passed, in steps of at most 5 ms, so the looper
            // keeps running. At 100 ms elapsed, a reading at 120 ms waits four steps. A late
            // reading is sent at once.
            for (long wait; (wait = Long.parseLong(fields[0]) - (System.currentTimeMillis() - start)) > 0; ) {
                idle(Math.min(wait, 5));
            }
            // Values start at field 2. A line with only a time and a kind sends an empty array.
            float[] values = new float[fields.length - 2];
            for (int i = 0; i < values.length; i++) {
                values[i] = Float.parseFloat(fields[i + 2]);
            }
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.get(fields[1]), values).build());
        }
        // let the last broadcasts and Volley's responses arrive
        for (int i = 0; i < 200; i++) {
            idle(10);
        }
        controller.destroy();
    }

    /**
     * Runs what is queued on the main looper, then sleeps so that other threads can make progress.
     */
    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
    }
}
