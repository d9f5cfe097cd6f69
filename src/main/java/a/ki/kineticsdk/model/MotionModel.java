/*
 * Holds one motion sample: a timestamp, OS name, gravity-inclusive and plain acceleration on three
 * axes, alpha/beta/gamma values and their angle counterparts, orientation and identifier strings.
 * The sample can be serialized three ways: to JSON through the Gson @SerializedName keys, to an
 * Android Parcel, and to a CSV row. The CSV row is built reflectively from FIELD_NAMES and lines
 * up with the header that MotionHeaders builds from CSV_NAMES. Callers fill the sample through
 * setters and raise the public completion flags as each sensor group arrives, then ask isComplete
 * or isCompleteWithoutAngles whether the sample is ready.
 */
package a.ki.kineticsdk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.util.Date;

public class MotionModel implements Parcelable {
    /**
     * Header names for all fields in the csv. MUST be in the same order
     * as the {@link #FIELD_NAMES}
     */
    public static final String[] CSV_NAMES = {
            "timestamp",
            "os",
            "acceleration_gravity_x",
            "acceleration_gravity_y",
            "acceleration_gravity_z",
            "acceleration_x",
            "acceleration_y",
            "acceleration_z",
            "alpha",
            "beta",
            "gamma",
            "alpha_angle",
            "beta_angle",
            "gamma_angle",
            "orientation",
            "device_id",
            "app_id",
            "version",
            "origin"
    };

    /**
     * Field names for values in a MotionModel. MUST be in the same order
     * as the {@link #CSV_NAMES}
     */
    private static final String[] FIELD_NAMES = {
            "mTimestamp",
            "mOs",
            "mAccelerationGravityX",
            "mAccelerationGravityY",
            "mAccelerationGravityZ",
            "mAccelerationX",
            "mAccelerationY",
            "mAccelerationZ",
            "mAlpha",
            "mBeta",
            "mGamma",
            "mAlphaAngle",
            "mBetaAngle",
            "mGammaAngle",
            "mOrientation",
            "mDeviceId",
            "mAppId",
            "mVersion",
            "mOrigin"
    };

    public static final int NO_ACTIVITY = 0;

    /**
     * Default device id that the no-argument constructor assigns until setDeviceId replaces it.
     */
    public static final String EMPTY_ADVERTISER_ID = "00000000-0000-0000-0000-000000000000";
    private static final String OS_NAME_ANDROID = "Android";

    /**
     * Only portrait is assigned in this class, as the constructor default; landscape is offered
     * for callers passing a value to setOrientation.
     */
    public static final String DEVICE_ORIENTATION_PORTRAIT = "portrait";
    public static final String DEVICE_ORIENTATION_LANDSCAPE = "landscape";

    /**
     * Default for mVersion; setVersion can overwrite it per instance.
     */
    private static final String KINETIC_VERSION_NUMBER = "1.0.0";
    private static final String ORIGIN_NAME_ANDROID = "android-sdk";

    /*****************************************************
     *
     * Instance variables that get serialized for the API
     *
     *****************************************************/
    @SerializedName("timestamp")
    private Number mTimestamp;

    @SerializedName("os")
    private String mOs;

    /**
     * The Number fields hold Integer 0 after the no-argument constructor but Double after the
     * Parcel constructor, so encodeCSV prints an untouched value as "0" in one case and "0.0" in
     * the other.
     */
    @SerializedName("acceleration_gravity_x")
    private Number mAccelerationGravityX;

    @SerializedName("acceleration_gravity_y")
    private Number mAccelerationGravityY;

    @SerializedName("acceleration_gravity_z")
    private Number mAccelerationGravityZ;

    @SerializedName("acceleration_x")
    private Number mAccelerationX;

    @SerializedName("acceleration_y")
    private Number mAccelerationY;

    @SerializedName("acceleration_z")
    private Number mAccelerationZ;

    @SerializedName("alpha")
    private Number mAlpha;

    @SerializedName("beta")
    private Number mBeta;

    @SerializedName("gamma")
    private Number mGamma;

    @SerializedName("alpha_angle")
    private Number mAlphaAngle;

    @SerializedName("beta_angle")
    private Number mBetaAngle;

    @SerializedName("gamma_angle")
    private Number mGammaAngle;

    @SerializedName("orientation")
    private String mOrientation;

    @SerializedName("device_id")
    private String mDeviceId;

    @SerializedName("app_id")
    private String mAppId;

    @SerializedName("version")
    private String mVersion;

    @SerializedName("origin")
    private String mOrigin;

    /*****************************************************
     *
     * Instance variables for completion state tracking
     *
     *****************************************************/
    public boolean accelerationGravityCompleted;
    /**
     * None of the four flags is written to the Parcel, so a model rebuilt by the Parcel
     * constructor starts with all of them false.
     */
    public boolean accelerationCompleted;
    public boolean rotationRateCompleted;
    public boolean rotationCompleted;

    public MotionModel() {
        // Capture time in milliseconds since the epoch, taken when the object is built rather than
        // when sensor values are set.
        mTimestamp = new Date().getTime();
        mOs = OS_NAME_ANDROID;
        mAccelerationGravityX = 0;
        mAccelerationGravityY = 0;
        mAccelerationGravityZ = 0;
        mAccelerationX = 0;
        mAccelerationY = 0;
        mAccelerationZ = 0;
        mAlpha = 0;
        mBeta = 0;
        mGamma = 0;
        mAlphaAngle = 0;
        mBetaAngle = 0;
        mGammaAngle = 0;
        mOrientation = DEVICE_ORIENTATION_PORTRAIT;
        mDeviceId = EMPTY_ADVERTISER_ID;
        mAppId = "android.support.compat";
        mVersion = KINETIC_VERSION_NUMBER;
        mOrigin = ORIGIN_NAME_ANDROID;

        accelerationGravityCompleted = false;
        accelerationCompleted = false;
        rotationRateCompleted = false;
        rotationCompleted = false;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them: one long, one string, twelve
     * doubles, then five strings. Reordering either side shifts every later value into the wrong
     * field.
     */
    public MotionModel(Parcel motionModelParcel) {
        mTimestamp = motionModelParcel.readLong();
        mOs = motionModelParcel.readString();
        mAccelerationGravityX = motionModelParcel.readDouble();
        mAccelerationGravityY = motionModelParcel.readDouble();
        mAccelerationGravityZ = motionModelParcel.readDouble();
        mAccelerationX = motionModelParcel.readDouble();
        mAccelerationY = motionModelParcel.readDouble();
        mAccelerationZ = motionModelParcel.readDouble();
        mAlpha = motionModelParcel.readDouble();
        mBeta = motionModelParcel.readDouble();
        mGamma = motionModelParcel.readDouble();
        mAlphaAngle = motionModelParcel.readDouble();
        mBetaAngle = motionModelParcel.readDouble();
        mGammaAngle = motionModelParcel.readDouble();
        mOrientation = motionModelParcel.readString();
        mDeviceId = motionModelParcel.readString();
        mAppId = motionModelParcel.readString();
        mVersion = motionModelParcel.readString();
        mOrigin = motionModelParcel.readString();
    }

    public static String MotionHeaders() {
        // Produces the 19-column header, for example
        // "timestamp,os,acceleration_gravity_x,...,origin", to precede rows from encodeCSV.
        return TextUtils.join(",", CSV_NAMES);
    }

    public String encodeCSV() {
        // values is sized from FIELD_NAMES, so the row always has as many cells as the header has
        // names, as long as the two arrays keep equal length.
        String[] values = new String[FIELD_NAMES.length];
        int i = 0;
        for(String field : FIELD_NAMES) {
            try {
                // getDeclaredField searches only the runtime class itself. A missing name, an
                // access failure, or a null value that makes toString throw is caught below.
                Field v = this.getClass().getDeclaredField(field);
                v.setAccessible(true);
                values[i] = v.get(this).toString();
            } catch (Exception e) {
                // A failed lookup becomes an empty cell instead of aborting the row, so one bad
                // field yields "a,,c" rather than losing the sample.
                values[i] = "";
            }
            // Incremented on both paths so each value stays at the same index as its name in
            // FIELD_NAMES.
            i++;
        }
        return TextUtils.join(",", values);
    }

    public boolean isCompleteWithoutAngles() {
        // Ready once the gravity-acceleration, acceleration and rotation-rate groups are all
        // flagged; rotationCompleted is ignored here.
        return accelerationGravityCompleted &&
                accelerationCompleted &&
                rotationRateCompleted;

    }

    public boolean isComplete() {
        // Requires all four groups, so it is true only when isCompleteWithoutAngles is true and
        // rotationCompleted is also set.
        return accelerationGravityCompleted &&
                accelerationCompleted &&
                rotationRateCompleted &&
                rotationCompleted;

    }

    @Override
    public String toString() {
        // Returns a fixed label with no field values.
        return "MotionModel";
    }

    @Override
    public int describeContents() {
        // Zero because the Parcel holds only primitives and strings, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // longValue truncates a non-integral timestamp, and each doubleValue call throws
        // NullPointerException if a setter stored null. encodeCSV tolerates that case with an
        // empty cell.
        dest.writeLong(mTimestamp.longValue());
        dest.writeString(mOs);
        dest.writeDouble(mAccelerationGravityX.doubleValue());
        dest.writeDouble(mAccelerationGravityY.doubleValue());
        dest.writeDouble(mAccelerationGravityZ.doubleValue());
        dest.writeDouble(mAccelerationX.doubleValue());
        dest.writeDouble(mAccelerationY.doubleValue());
        dest.writeDouble(mAccelerationZ.doubleValue());
        dest.writeDouble(mAlpha.doubleValue());
        dest.writeDouble(mBeta.doubleValue());
        dest.writeDouble(mGamma.doubleValue());
        dest.writeDouble(mAlphaAngle.doubleValue());
        dest.writeDouble(mBetaAngle.doubleValue());
        dest.writeDouble(mGammaAngle.doubleValue());
        dest.writeString(mOrientation);
        dest.writeString(mDeviceId);
        dest.writeString(mAppId);
        dest.writeString(mVersion);
        dest.writeString(mOrigin);
    }

    /**
     * Android locates this static CREATOR field by name to rebuild instances through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public MotionModel createFromParcel(Parcel motionModelParcel) {
            return new MotionModel(motionModelParcel);
        }

        public MotionModel[] newArray(int size) {
            return new MotionModel[size];
        }
    };

    /*****************************************************
     *
     * Getters/Setters for member variables
     *
     *****************************************************/
    public void setAccelerationGravityX(Number accelerationGravityX) {
        // Setters store the given Number as-is with no conversion or null check, so its runtime
        // type decides how encodeCSV formats it.
        mAccelerationGravityX = accelerationGravityX;
    }

    public void setAccelerationGravityY(Number accelerationGravityY) {
        mAccelerationGravityY = accelerationGravityY;
    }

    public void setAccelerationGravityZ(Number accelerationGravityZ) {
        mAccelerationGravityZ = accelerationGravityZ;
    }

    public Number getAccelerationX() {
        return mAccelerationX;
    }

    public void setAccelerationX(Number accelerationX) {
        mAccelerationX = accelerationX;
    }

    public Number getAccelerationY() {
        return mAccelerationY;
    }

    public void setAccelerationY(Number accelerationY) {
        mAccelerationY = accelerationY;
    }

    public Number getAccelerationZ() {
        return mAccelerationZ;
    }

    public void setAccelerationZ(Number accelerationZ) {
        mAccelerationZ = accelerationZ;
    }

    public void setAlpha(Number alpha) {
        mAlpha = alpha;
    }

    public void setBeta(Number beta) {
        mBeta = beta;
    }

    public void setGamma(Number gamma) {
        mGamma = gamma;
    }

    public void setAlphaAngle(Number alphaAngle) {
        mAlphaAngle = alphaAngle;
    }

    public void setBetaAngle(Number betaAngle) {
        mBetaAngle = betaAngle;
    }

    public void setGammaAngle(Number gammaAngle) {
        mGammaAngle = gammaAngle;
    }

    public String getOrientation() {
        return mOrientation;
    }

    public void setOrientation(String orientation) {
        mOrientation = orientation;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        // Overrides the default id set by the no-argument constructor. The value goes out in the
        // device_id JSON key, the Parcel and the CSV row.
        mDeviceId = deviceId;
    }

    public Number getTimestamp() {
        // Either the creation time from the no-argument constructor or the value read back from a
        // Parcel; no setter changes it.
        return mTimestamp;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        // Replaces the default version constant for this instance only.
        mVersion = version;
    }

    public void setAppId(String appId) {
        // Replaces the app id default assigned by the no-argument constructor; no getter exposes
        // this value.
        mAppId = appId;
    }
}
