// Stand-in for the VAMP ad SDK (the SDK can't be had): the events of one placement's ad.
package jp.obnotia.vamp;

public interface VAMPListener {
    void onReceive(String placementId, String adNetworkKey);
    void onFailedToLoad(VAMPError error, String placementId);
    void onFailedToShow(VAMPError error, String placementId);
    void onComplete(String placementId, String adNetworkKey);
    void onClose(String placementId, String adNetworkKey);
    void onExpired(String placementId);
}
