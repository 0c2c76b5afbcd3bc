// Stand-in for the VAMP ad SDK (the SDK can't be had): the load progress of one placement.
package jp.obnotia.vamp;

public interface AdvancedListener {
    void onLoadStart(String placementId, String adNetworkKey);
    void onLoadResult(String placementId, boolean success, String adNetworkKey, String message);
}
