package com.linecorp.pion.promotion.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Point;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.TelephonyManager;

import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.PromotionManager;
import com.linecorp.pion.promotion.PromotionTestBase;
import com.linecorp.pion.promotion.Statics;
import com.linecorp.pion.promotion.receiver.InstallReferrerAPIReceiver;
import com.linecorp.pion.promotion.util.PromotionAdvertisingId;
import com.linecorp.pion.promotion.util.PromotionCache;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import example.StandIns;
import standin.PromotionStandInServer;

public class DeviceSideTest extends PromotionTestBase {
    /**
     * The deeplink acknowledgement path ends in "app-1" because firstLaunch stores that app id in
     * the cache.
     */
    private static final String ACK = "/tracking/v1.0/deeplink/ack/app-1";

    /** Stands in for the Play Store's install referrer service, answering with this referrer. */
    private void playStoreReferrer(final String referrer) {
        // The service is registered three ways. Resolve info lets the package manager find it, a
        // package record makes the Play Store look installed, and a binder is returned when the
        // intent is bound.
        Intent intent = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(
                new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService"));
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.android.vending";
        resolveInfo.serviceInfo.name = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
        resolveInfo.serviceInfo.exported = true;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.setLongVersionCode(80837300);
        shadowOf(app.getPackageManager()).installPackage(playStore);
        // The stub's c method answers every request with the given referrer and two fixed
        // timestamps in seconds. The first test expects these in the ack body as the strings
        // "1700000000" and "1700000100".
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                details.putLong("install_begin_timestamp_seconds", 1700000100L);
                return details;
            }
        });
    }

    private void firstLaunch() {
        PromotionCache.getInstance().setAppId(app, "app-1");
        PromotionCache.getInstance().setUserKey("user-1");
        // Resets the receiver's static request count to zero so each test starts counting afresh
        // rather than carrying on from an earlier test.
        Statics.set(InstallReferrerAPIReceiver.class, null, "requestCount", 0);
        // The package restriction delivers the broadcast only to this app. Idling the main looper
        // afterwards runs the queued receiver before the test continues.
        app.sendBroadcast(new Intent("android.intent.action.PACKAGE_FIRST_LAUNCH").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchSendsTheInstallReferrerWithItsTimestamps() throws Exception {
        playStoreReferrer("game://install?trackingId=T-9&trackingLinkId=L-9&campaign=launch");
        firstLaunch();
        StandIns.waitFor(() -> !server.received(ACK).isEmpty());
        PromotionStandInServer.Request ack = server.received(ACK).get(0);
        // Of the referrer's query parameters, trackingId and trackingLinkId become request
        // headers. The campaign goes into the JSON body next to the two timestamps, and the
        // tracking id is also kept in the cache.
        assertEquals("T-9", ack.header("X-LGP-Tracking-Id"));
        assertEquals("L-9", ack.header("X-LGP-Tracking-LinkId"));
        org.json.JSONObject body = new org.json.JSONObject(ack.body);
        assertEquals("launch", body.getString("campaign"));
        assertEquals("1700000000", body.getString("referrerClickTimestamp"));
        assertEquals("1700000100", body.getString("beginInstallTimestamp"));
        assertEquals("T-9", PromotionCache.getInstance().getTrackingId());

        // Four simulated disconnects must bring the total to exactly four acks: the first ack plus
        // three more. So at least one disconnect adds no further ack.
        InstallReferrerStateListener listener = (InstallReferrerStateListener) Statics.get(InstallReferrerAPIReceiver.class, null, "referrerListener");
        for (int i = 0; i < 4; i++) {
            listener.onInstallReferrerServiceDisconnected();
        }
        StandIns.waitFor(() -> server.received(ACK).size() == 4);
        // The sleep and the idle give any extra, late ack time to arrive, so the assertion below
        // proves the count stopped at four.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, server.received(ACK).size());
    }

    @Test
    public void anEmptyReferrerSendsNothing() throws Exception {
        playStoreReferrer("");
        firstLaunch();
        // With an empty referrer there is nothing to wait for, so the test sleeps. It then checks
        // that no request reached the server on any path.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.received.isEmpty());
    }

    /**
     * Runs the call on a new thread and waits until that thread has ended. If the call throws, the
     * exception itself is returned in place of a value, so the caller's assertion fails on it.
     */
    private static <T> T offTheMainThread(final Callable<T> call) throws Exception {
        // A one-element array carries the result out, because the lambda may only capture
        // effectively final locals.
        final Object[] result = new Object[1];
        Thread thread = new Thread(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                result[0] = e;
            }
        });
        thread.start();
        StandIns.waitFor(() -> !thread.isAlive());
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    @Test
    public void advertisingIdComesFromPlayServicesOffTheMainThread() throws Exception {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        // Before any advertising ID service is bound, both calls give defaults even off the main
        // thread: an empty id and false.
        assertEquals("", offTheMainThread(() -> PromotionAdvertisingId.getASIdentifier(app)));
        assertFalse(offTheMainThread(() -> PromotionAdvertisingId.getASIdentifierEnabled(app)));

        // The fake binder checks the interface token first. Transaction code 1 answers with the id
        // string; any other code answers with the int 1.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.google.android.gms", "AdService"), new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString("ad-id-1");
                } else {
                    reply.writeInt(1);
                }
                return true;
            }
        });
        // Even with the service bound, these calls on the main thread still return the empty id
        // and false.
        assertEquals("", PromotionAdvertisingId.getASIdentifier(app));
        assertFalse(PromotionAdvertisingId.getASIdentifierEnabled(app));

        // Showing a trigger makes the SDK send the inspect request. That request carries the id
        // from the bound service, "ad-id-1", as its advertisingId query parameter.
        initialize(Promotion.Orientation.PORTRAIT);
        PromotionManager.sharedInstance().show("stage_clear", callback);
        StandIns.startedScreen(app);
        assertEquals("ad-id-1", server.received("/promotion-channel/v3.0/promotions/inspect-with-app").get(0).query.get("advertisingId"));
    }

    @Test
    public void deviceValuesForTheRequests() throws Exception {
        DeviceUtil device = DeviceUtil.getInstance();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A six-digit operator such as "310260" and a five-digit one such as "26201" come back
        // unchanged. "450", which has only a country code, gives an MCC of 450 and a combined code
        // of "4500".
        shadowOf(telephony).setNetworkOperator("310260");
        assertEquals("310260", device.getMc(app));
        shadowOf(telephony).setNetworkOperator("26201");
        assertEquals("26201", device.getMc(app));
        shadowOf(telephony).setNetworkOperator("450");
        assertEquals(450, device.getMcc(app));
        assertEquals("4500", device.getMc(app));

        // The SIM country ISO is returned as given ("kr"). When it is empty, the locale region is
        // used (ja-rJP gives "JP"), and a locale without a region gives "". With both empty, the
        // geo country code cached for the BETA phase ("TW") is returned.
        shadowOf(telephony).setSimCountryIso("kr");
        assertEquals("kr", device.getCountryCode(app));
        shadowOf(telephony).setSimCountryIso("");
        RuntimeEnvironment.setQualifiers("ja-rJP");
        assertEquals("JP", device.getCountryCode(app));
        RuntimeEnvironment.setQualifiers("en");
        assertEquals("", device.getCountryCode(app));
        PromotionCache.getInstance().setPhase(Promotion.Phase.BETA);
        PromotionCache.getInstance().setGeoCountryCode(app, "TW", Promotion.Phase.BETA);
        assertEquals("TW", device.getCountryCode(app));

        // xxhdpi is a scale of 3.0, so the 360dp by 640dp screen is 360 × 3 = 1080 by 640 × 3 =
        // 1920 pixels.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
        assertEquals(3.0f, device.getScale(), 0f);
        assertEquals(new Point(1080, 1920), device.getScreenPixels());
    }
}
