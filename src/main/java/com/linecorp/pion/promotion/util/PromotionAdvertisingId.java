/*
 * Reads the advertising identifier and an on/off flag from a system service by binding to it and
 * issuing raw Binder transactions. getBinder binds through the shared connection and waits on its
 * semaphore until onServiceConnected stores the binder in a static field. Each public method then
 * writes the interface token, transacts and reads the reply. On every path after the main-thread
 * check, it also clears the binder and unbinds.
 */
package com.linecorp.pion.promotion.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

// Functions as an ASI utility
public class PromotionAdvertisingId {
    /**
     * Shared monitor for both public methods, so one bind, transact and unbind sequence finishes
     * before the next begins.
     */
    private static Object lock = new Object();

    private static final String GOOGLE_GMS_PACKAGE = "com.google.android.gms";

    private static final String GOOGLE_GMS_INTENT = "com.google.android.gms.ads.identifier.service.START";

    private final static String AD_INTERFACE_NAME = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private static final String TAG = "PION_AdvertisingId";

    private final static class AdvertisingConnection implements ServiceConnection {
        /**
         * Starts with no permits; each connection callback adds one, which getBinder consumes to
         * learn that the binder is ready.
         */
        private static Semaphore semaphore = new Semaphore(0);

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            binder = service;
            semaphore.release();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            binder = null;
		}

        public Semaphore getSemaphore() {
            return semaphore;
        }
    }

    private static IBinder binder = null;

    private static AdvertisingConnection connection = new AdvertisingConnection();

    /**
     * Returns the cached binder if one is set; otherwise binds and waits up to 500 ms. A failed
     * bind, a timeout or an exception yields null.
     */
    private static IBinder getBinder(Context context) {
        if (binder != null) {
            return binder;
        }
        Intent intent = new Intent(GOOGLE_GMS_INTENT);
        intent.setPackage(GOOGLE_GMS_PACKAGE);

        try {
			if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
				if (connection.getSemaphore() != null && connection.getSemaphore().tryAcquire(500, TimeUnit.MILLISECONDS)) {
					return binder;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e + "");
			e.printStackTrace();
		}

		return null;
    }

    public static String getASIdentifier(Context context) {
        synchronized (lock) {
            // The connection callback is delivered on the main thread, so waiting for it there
            // would only time out; the call returns an empty string instead.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return "";
            }

            try {
				IBinder adBinder = getBinder(context);
				if (adBinder == null) {
					return "";
				}

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AD_INTERFACE_NAME);
					getBinder(context).transact(1, data, reply, 0);
					// readException rethrows any error the service wrote into the reply, which
					// lands in the catch below and yields an empty string.
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Clearing the cached binder before unbinding makes the next call bind again
				// rather than reuse a binder whose connection is gone.
				connection.onServiceDisconnected(null);
				context.unbindService(connection);
			}

			return "";
        }
    }

    public static boolean getASIdentifierEnabled(Context context) {
        synchronized (lock) {
            // Same main-thread guard as getASIdentifier, with false standing in for "unknown".
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return false;
            }

            try {
				IBinder adBinder = getBinder(context);
				if (adBinder == null) {
					return false;
				}
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AD_INTERFACE_NAME);
					data.writeInt(1);
					getBinder(context).transact(2, data, reply, 0);
					reply.readException();
					int param = reply.readInt();
                    // Any non-zero int read from the reply counts as true.
                    return param != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                connection.onServiceDisconnected(null);
                context.unbindService(connection);
            }

            return false;
        }
    }
}
