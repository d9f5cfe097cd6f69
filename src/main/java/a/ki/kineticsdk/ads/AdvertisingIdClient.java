package a.ki.kineticsdk.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Client of Google Play services' advertising ID service. Call it off the main thread:
 * it waits there for the service's binder.
 */
public class AdvertisingIdClient {
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /**
     * These codes and the descriptor must match what the service answers: 1 is the ID, 2 is the
     * limit flag.
     */
    private static final int TRANSACTION_GET_ID = 1;
    private static final int TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED = 2;
    private static final int BIND_TIMEOUT_SECONDS = 10;

    public static final class AdInfo {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * Blocks for up to 10 s waiting for the binder. ServiceConnection callbacks arrive on the main
     * thread, so waiting there would always time out. Throws IOException if the bind is refused or
     * never connects.
     */
    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // Capacity 1, so offer() never blocks the callback. A second binder that arrives before
        // the first is taken is dropped.
        final BlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A null binder is ignored, so poll() times out.
                if (service != null) {
                    binders.offer(service);
                }
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        // A refused bind needs no unbind, so this throws before the try.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services' advertising ID service can't be bound");
        }
        try {
            IBinder binder = binders.poll(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Google Play services' advertising ID service didn't connect");
            }
            String id = transact(binder, TRANSACTION_GET_ID).readString();
            // Any non-zero int counts as true.
            boolean limitAdTracking = transact(binder, TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED).readInt() != 0;
            return new AdInfo(id, limitAdTracking);
        } finally {
            context.unbindService(connection);
        }
    }

    /**
     * The reply is left unrecycled for the caller to read. readException() rethrows an exception
     * that the service wrote into the reply.
     */
    private static Parcel transact(IBinder binder, int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_DESCRIPTOR);
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }
}
