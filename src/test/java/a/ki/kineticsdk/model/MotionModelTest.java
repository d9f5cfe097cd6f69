package a.ki.kineticsdk.model;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MotionModelTest {

    /**
     * Only a few fields are set. The values chosen are exact in float, so they print unchanged, as
     * in 0.5 and 270.25.
     */
    private static MotionModel motion() {
        MotionModel motion = new MotionModel();
        motion.setAccelerationX(0.5f);
        motion.setAccelerationGravityZ(9.75f);
        motion.setGammaAngle(270.25f);
        motion.setOrientation(MotionModel.DEVICE_ORIENTATION_LANDSCAPE);
        motion.setDeviceId("device");
        motion.setAppId("app");
        return motion;
    }

    @Test
    public void encodeCSVLinesUpWithMotionHeaders() {
        List<String> headers = Arrays.asList(MotionModel.MotionHeaders().split(","));
        String[] values = motion().encodeCSV().split(",");

        // Equal counts mean that every header has a value in the same position.
        assertEquals(headers.size(), values.length);
        assertEquals("Android", values[headers.indexOf("os")]);
        assertEquals("9.75", values[headers.indexOf("acceleration_gravity_z")]);
        assertEquals("0.5", values[headers.indexOf("acceleration_x")]);
        assertEquals("270.25", values[headers.indexOf("gamma_angle")]);
        assertEquals("landscape", values[headers.indexOf("orientation")]);
        assertEquals("device", values[headers.indexOf("device_id")]);
        assertEquals("app", values[headers.indexOf("app_id")]);
        assertEquals("android-sdk", values[headers.indexOf("origin")]);
    }

    @Test
    public void parcelRoundTripKeepsTheValues() {
        MotionModel motion = motion();
        Parcel parcel = Parcel.obtain();
        motion.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The cast is needed for the type that CREATOR gives back.
        MotionModel copy = (MotionModel) MotionModel.CREATOR.createFromParcel(parcel);

        // whole numbers come back as doubles: 0 is read as 0.0
        String wholeNumber = "(^|,)(-?\\d+)(?=,|$)";
        // Both sides are normalized so that whole numbers compare equal: ,0, becomes ,0.0,. Words
        // such as Android are left as they are.
        assertEquals(motion.encodeCSV().replaceAll(wholeNumber, "$1$2.0"), copy.encodeCSV().replaceAll(wholeNumber, "$1$2.0"));
    }
}
