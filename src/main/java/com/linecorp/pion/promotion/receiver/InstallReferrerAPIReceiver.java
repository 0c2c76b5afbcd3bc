/*
 * On the first-launch broadcast, connects to the install referrer service and, once setup reports
 * OK, reads the referrer string, parses it as a URI, appends the click and install-begin
 * timestamps in seconds as query parameters and passes it to
 * PromotionManager.sendTrackingDeeplink. The client and listener live in static fields so the
 * disconnect callback can reconnect with the same listener.
 */
package com.linecorp.pion.promotion.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.linecorp.pion.promotion.PromotionManager;

public class InstallReferrerAPIReceiver extends BroadcastReceiver {
    private final String TAG = "PION_INSTALL_RECEIVER";
    private static InstallReferrerStateListener referrerListener;

    // Number of reconnect attempts after the referrer service disconnected.
    private static int requestCount = 0;
    private static InstallReferrerClient referrerClient;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Every other broadcast action is ignored.
        if (!"android.intent.action.PACKAGE_FIRST_LAUNCH".equals(intent.getAction())) return;

        referrerClient = InstallReferrerClient.newBuilder(context).build();

        referrerListener = new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {

                // Only OK is handled; every other setup result does nothing.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String installReferrer = response.getInstallReferrer();
                            // A null or empty referrer sends nothing.
                            if (installReferrer == null || installReferrer.isEmpty()) return;

                            Uri referrerUri = Uri.parse(installReferrer);
                            referrerUri = referrerUri.buildUpon()
                                                     .appendQueryParameter("referrerClickTimestamp", String.valueOf(response.getReferrerClickTimestampSeconds()))
                                                     .appendQueryParameter("beginInstallTimestamp", String.valueOf(response.getInstallBeginTimestampSeconds()))
                                                     .build();

                            PromotionManager.sharedInstance().sendTrackingDeeplink(context, referrerUri);
                        } catch (RemoteException e) {
                            // On failure only a debug log is written and no tracking is sent.
                            Log.d(TAG, e.getMessage());
                        }
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // requestCount is static and never reset, so within a process reconnects happen at
                // counts 0, 1 and 2, three in total, across all receptions.
                if (requestCount > 2) return;

                referrerClient.startConnection(referrerListener);
                requestCount++;
            }
        };
        referrerClient.startConnection(referrerListener);
    }
}
