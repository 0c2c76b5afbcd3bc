/*
 * Handles connectivity-change broadcasts. A connected network event is ignored the first time this
 * receiver instance sees one, and after that it is only logged for Wi-Fi, mobile and WiMAX. A lost
 * or unavailable network returns early when another active network is connected and the controller
 * reports status 7, 9 or either connected status. In every other case it disconnects the lookup or
 * push server and schedules a reconnect, choosing by whether the connected data is a lookup.
 */
package com.nhn.nni.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIConstant;
import com.nhn.nni.NNIPreferences;

public class NetworkConnectivityReceiver extends BroadcastReceiver {
    /**
     * Starts false, and the first connected event handled by this instance only sets it to true.
     */
    private boolean initializeEvent = false;

    public NetworkConnectivityReceiver () {
        initializeEvent    = false;
    }
    
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

        if( networkInfo != null ) {
            if( networkInfo.isConnected() && networkInfo.isAvailable()) {
                if( !initializeEvent ) {
                   initializeEvent = true;
                   return;
                }
                
                Logger.d("NetworkConnectivityReceiver.onReceive() network info = " + networkInfo.toString());
            
                // only mobile, WiFi and WiMax networks are handled
                switch( networkInfo.getType() ) {
                case ConnectivityManager.TYPE_WIFI: 
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_WIMAX:
                    break;
                default:
                    return;
                }                
                switch( networkInfo.getType() ) {
                case ConnectivityManager.TYPE_MOBILE:
                    Logger.d("Available to 3G");
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    Logger.d("Available to WIFI");
                    break;
                case ConnectivityManager.TYPE_WIMAX: 
                    Logger.d("Available to WiMax"); 
                    break;
                }
            } else {
                // The network in the intent went down, but another one may be active, so the
                // current active network is checked.
                ConnectivityManager connectivityManager = (ConnectivityManager)NNINetworkController.getInstance().getServiceContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                
                if( activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
                    switch (NNINetworkController.getInstance().getCurrentNetworkStatus()) {
                    case NNIConstant.NETWORK_STATUS_CONNECTED_NPUSH:
                    case NNIConstant.NETWORK_STATUS_CONNECTED_LOOKUP: 
                    case 7:
                    case 9: 
                        Logger.d("NetworkConnectivityReceiver.onReceive(): already connected");
                        return;
                    default: 
                        break;
                    }
                }
                
                Logger.i("NetworkConnectivityReceiver.onReceive(): "
                        + String.format("networkInfo.isConnected()->%b, networkInfo.isAvailable()->%b",
                        networkInfo.isConnected(), networkInfo.isAvailable()));
                
                NNINetworkController netService = NNINetworkController.getInstance();
                
                // Not a lookup: disconnect the lookup server, reset the stored backoff, then
                // schedule a backoff. Lookup: disconnect the push server, set the retry alarm with
                // 10000L and reset crsTime to 0.
                if( !NNIConnectedData.getInstance().isLookup() ) {

                    netService.disconnectLookupServer();
                    NNIPreferences.resetBackoff(context);
                    netService.scheduleBackoff();

                } else {
                    netService.disconnectNPushServer();
                    NNINetworkController.getInstance().setRetryConnectAlarmManager(10000L);
                    netService.crsTime = 0L;
                }
            }
        }        
    }
}
