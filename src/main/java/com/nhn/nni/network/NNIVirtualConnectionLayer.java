/*
 * Maps each network status to whether reconnecting may go on, and starts retry actions as a side
 * effect. For statuses 4 and -1 it schedules a retry alarm and returns true when the connected
 * data is a lookup. Otherwise it returns false, first restarting the service when the controller's
 * lookup retry count is exactly 7. Each lookup-connected status is counted here as well.
 */
package com.nhn.nni.network;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIConstant;

public class NNIVirtualConnectionLayer {
    private static NNIVirtualConnectionLayer instance = null;
    /**
     * Compared with == against the controller's counter, but with > against the local one, so the
     * local check first fires on the 8th lookup connect.
     */
    private static final int MAX_LOOKUP_RETRY_COUNT = 7;

    /**
     * Only resetLookupRetryCount clears this, so after the 8th lookup connect every further one
     * calls onLookupRetryConnectOver again.
     */
    private int lookupRetryCount = 0;

    static public NNIVirtualConnectionLayer getInstance() {
        if (instance == null) {
            instance = new NNIVirtualConnectionLayer();
        }
        return instance;
    }

    private NNIVirtualConnectionLayer() {};

    public void resetLookupRetryCount() {
        lookupRetryCount = 0;
    }
    
    /**
     * Virtual connection layer operator
     *
     * @param networkStatus NNI_NetWork status
     */
    public boolean process(int networkStatus) {
        boolean retryOk = true;
        switch (networkStatus) {
        // Status 0 returns false before any other check.
        case 0:
            return false;
        case 4:
        case -1:
            if(NNIConnectedData.getInstance().isLookup()) { 
                Logger.i("NniVirtualConnectionLayer.process() virtual conn layer retry"); 
                NNINetworkController.getInstance().setRetryConnectAlarmManager();
            } else {
                if (NNINetworkController.getInstance().mLookupRetryCount.get() == MAX_LOOKUP_RETRY_COUNT) {
                    Logger.i("NNIVirtualConnectionLayer.process() virtual conn layer refuse lookup retry count over");
                    NNINetworkController.getInstance().restartService();
                }
                retryOk = false;
            }
            break;
        case NNIConstant.NETWORK_STATUS_CONNECTED_LOOKUP:
            Logger.i("NPushVirtualConnectionLayer.process() lookup retry Count : " + lookupRetryCount);
            lookupRetryCount++;
            if (lookupRetryCount > MAX_LOOKUP_RETRY_COUNT) {
                Logger.i("NPushVirtualConnectionLayer.process(): lookupRetryCount retry over");
                NNINetworkController.getInstance().onLookupRetryConnectOver();
            }
            retryOk = true;
            break;
        case NNIConstant.NETWORK_STATUS_CONNECTED_NPUSH:
        case 3:
            retryOk = true;    
            break;
        case 5:
            retryOk = false; 
            break; 
        case 6:
            retryOk = true;
            break;
        // Unlisted statuses return true, since retryOk starts as true.
        default:
            break;
        }
        return retryOk;
    }
}
