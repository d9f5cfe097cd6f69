package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.model.MotionModel;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import gms.AdvertisingIdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KineticMotionServiceTest {
    /**
     * All four sensor types the tests feed. Tests pass fewer of them to check how missing sensors
     * are handled.
     */
    private static final int[] ALL_SENSORS = {Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY,
            Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GAME_ROTATION_VECTOR};
    // a quarter turn around z: an azimuth of -90 degrees, 270 in 0-360
    private static final float[] QUARTER_TURN = {0f, 0f, 0.70710677f, 0.70710677f};

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final List<Sensor> sensors = new ArrayList<Sensor>();
    private AdvertisingIdService adService;
    private ServiceController<KineticMotionService> controller;

    /** Plays Google Play services and the device, starts the service and waits for its advertiser ID lookup. */
    private KineticMotionService start(boolean limitAdTracking, int... sensorTypes) throws InterruptedException {
        adService = new AdvertisingIdService(limitAdTracking).install(app);
        for (int type : sensorTypes) {
            sensors.add(ShadowSensor.newInstance(type));
            shadowOf(sensorManager).addSensor(sensors.get(sensors.size() - 1));
        }
        controller = Robolectric.buildService(KineticMotionService.class).create().startCommand(0, 1);
        KineticMotionService service = controller.get();
        for (int i = 0; i < 500 && !service.adTrackingLimited
                && service.getAdvertiserId().equals(MotionModel.EMPTY_ADVERTISER_ID); i++) {
            idle(10);
        }
        return service;
    }

    private void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
    }

    /** One reading from each sensor. */
    private void frame(float value) {
        for (Sensor sensor : sensors) {
            // The rotation vector sensor always reports QUARTER_TURN. Every other sensor reports
            // (value, -value, 1).
            float[] values = sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR ? QUARTER_TURN : new float[]{value, -value, 1f};
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
        }
    }

    private List<MotionModel> frames() {
        return KineticMotionListener.getMotionManager().getRecordedMotion();
    }

    private boolean listening() {
        return shadowOf(sensorManager).hasListener(KineticMotionListener.getInstance());
    }

    /** Whether a timer waits to register the sensors again, after letting a cancelled one end. */
    private static boolean resumeScheduled() throws InterruptedException {
        Thread.sleep(200);
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().matches("Timer-\\d+"));
    }

    private static long volleyThreads() {
        // Counting these threads shows whether a call started another Volley request queue.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    private static String csvValue(MotionModel motion, String name) {
        // Picks a field by the position of its header. This assumes that no value contains a
        // comma.
        return motion.encodeCSV().split(",")[Arrays.asList(MotionModel.CSV_NAMES).indexOf(name)];
    }

    @Test
    public void startBindAndStop() throws Exception {
        start(false, ALL_SENSORS);
        assertTrue(listening());
        KineticMotionService.LocalBinder binder = (KineticMotionService.LocalBinder) controller.get().onBind(new Intent());
        assertEquals(adService.getId(), binder.getService().getAdvertiserId());

        frame(1f);
        assertEquals(1, frames().size());
        controller.destroy();
        // After destroy, a new frame must not be recorded, and the listener and resume timer must
        // be gone.
        frame(1f);
        assertEquals(1, frames().size());
        assertFalse(listening());
        assertFalse(resumeScheduled());
    }

    @Test
    public void frameHoldsTruncatedValuesAnglesOrientationAndIds() throws Exception {
        start(false, ALL_SENSORS);
        // A rotation of 90 degrees must give the landscape orientation.
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Five decimals are kept: 0.123454321 gives 0.12345, and gravity y, sent as -value, gives
        // -0.12345.
        frame(0.123454321f);

        MotionModel motion = frames().get(0);
        assertEquals("0.12345", csvValue(motion, "acceleration_x"));
        assertEquals("-0.12345", csvValue(motion, "acceleration_gravity_y"));
        assertEquals("0.12345", csvValue(motion, "alpha"));
        // The quarter turn gives an azimuth of 270 and a pitch of 0.
        assertEquals(270f, Float.parseFloat(csvValue(motion, "alpha_angle")), 0.001f);
        assertEquals(0f, Float.parseFloat(csvValue(motion, "beta_angle")), 0.001f);
        assertEquals("landscape", motion.getOrientation());
        assertEquals(adService.getId(), motion.getDeviceId());
        assertEquals(app.getPackageName(), csvValue(motion, "app_id"));
    }

    @Test
    public void frameCompletesWithoutRotationVectorSensor() throws Exception {
        start(false, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE);
        frame(1f);
        assertEquals(1, frames().size());
        // Without a rotation vector sensor, the frame is still recorded, and its alpha_angle is 0.
        assertEquals("0", csvValue(frames().get(0), "alpha_angle"));
    }

    @Test
    public void gapOf500MsStartsTheRecordingOver() throws Exception {
        start(false, ALL_SENSORS);
        for (int i = 0; i < 3; i++) {
            frame(1f);
        }
        // gapEnd is taken before the 600 ms sleep, which is longer than the 500 ms limit. The
        // first frame must therefore come after the gap, and the three earlier frames must be
        // gone.
        long gapEnd = System.currentTimeMillis() + 600;
        Thread.sleep(600);
        for (int i = 0; i < 3; i++) {
            frame(1f);
        }
        assertTrue(frames().get(0).getTimestamp().longValue() >= gapEnd);
    }

    @Test
    public void motionDetectedIsBroadcastFromThe21stFrame() throws Exception {
        start(false, ALL_SENSORS);
        // Twenty frames broadcast nothing. The 21st broadcasts its own values: 0.5, -0.5 and 1.
        for (int i = 1; i <= 20; i++) {
            frame(i);
        }
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        frame(0.5f);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        Intent motion = broadcasts.get(0);
        assertEquals(KineticMotionService.MOTION_DETECTED_ACTION, motion.getAction());
        assertEquals(0.5f, motion.getSerializableExtra(KineticMotionService.ACCELERATION_X));
        assertEquals(-0.5f, motion.getSerializableExtra(KineticMotionService.ACCELERATION_Y));
        assertEquals(1f, motion.getSerializableExtra(KineticMotionService.ACCELERATION_Z));
    }

    @Test
    public void limitedAdTrackingDropsFramesThenStopsListening() throws Exception {
        KineticMotionService service = start(true, ALL_SENSORS);
        assertTrue(service.adTrackingLimited);
        assertEquals(MotionModel.EMPTY_ADVERTISER_ID, service.getAdvertiserId());
        // While tracking is limited, 100 frames are dropped and the service keeps listening. The
        // 101st frame stops listening.
        for (int i = 0; i < 100; i++) {
            assertTrue(listening());
            frame(1f);
            assertTrue(frames().isEmpty());
        }
        frame(1f);
        assertFalse(listening());
    }

    @Test
    public void recordingOfAMinuteIsUploadedGzippedAndOpensTheDatabase() throws Exception {
        // Capacity 1: offer() drops a request that arrives while an earlier one is still unread.
        final BlockingQueue<Object[]> requests = new ArrayBlockingQueue<Object[]>(1);
        // Port 0 picks a free port, and the server listens on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.offer(new Object[]{exchange.getRequestURI().getPath(), exchange.getRequestHeaders(),
                    exchange.getRequestBody().readAllBytes()});
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Set before start(). The upload must go to this base followed by bulk/android.
        System.setProperty("kinetic.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/kinetic/");
        try {
            start(false, ALL_SENSORS);
            int sent = 0;
            // Sends a frame about every 100 ms until the service stops listening or 62 s pass.
            // sent counts the frames.
            for (long end = System.currentTimeMillis() + 62000; listening() && System.currentTimeMillis() < end; sent++) {
                frame(1f);
                idle(100);
            }
            assertFalse(listening());
            Object[] request = requests.poll(10, TimeUnit.SECONDS);
            assertNotNull(request);
            assertEquals("/v2/kinetic/bulk/android", request[0]);
            Headers headers = (Headers) request[1];
            assertTrue(headers.get("Content-Type").contains("text/plain"));
            assertEquals("gzip", headers.getFirst("Content-Encoding"));
            String[] csv = new String(new GZIPInputStream(new ByteArrayInputStream((byte[]) request[2])).readAllBytes(),
                    StandardCharsets.UTF_8).split("\n");
            assertEquals(MotionModel.MotionHeaders(), csv[0]);
            // One header line plus one line for each frame sent. The last line must carry the
            // advertiser ID.
            assertEquals(sent + 1, csv.length);
            assertTrue(csv[sent].contains("," + adService.getId() + ","));

            // The database may appear after the upload, so this waits up to about 5 s for it.
            for (int i = 0; i < 500 && !app.getDatabasePath("kinetic").exists(); i++) {
                idle(10);
            }
            Cursor tables = SQLiteDatabase.openDatabase(app.getDatabasePath("kinetic").getPath(), null, SQLiteDatabase.OPEN_READONLY)
                    .rawQuery("SELECT name FROM sqlite_master WHERE name = 'motion'", null);
            assertEquals(1, tables.getCount());

            long threads = volleyThreads();
            KineticNetworkManager.reportToTransponder(app, MotionModel.MotionHeaders());
            assertNotNull(requests.poll(10, TimeUnit.SECONDS));
            // A second report must reuse the existing Volley threads rather than start new ones.
            assertEquals(threads, volleyThreads());
            controller.destroy();
            assertFalse(resumeScheduled());
        } finally {
            // Stopped even when an assertion fails, so the port is freed.
            server.stop(0);
        }
    }
}
