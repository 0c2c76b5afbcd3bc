// Stand-in for the Adfurikun ad SDK's played-ad data (the SDK can't be had): which app's ad, from
// which ad network.
package jp.tjkapp.adfurikunsdk.moviereward;

public class MovieData {
    public String adfurikunAppId;
    public String adnetworkKey;

    public MovieData(String adfurikunAppId, String adnetworkKey) {
        this.adfurikunAppId = adfurikunAppId;
        this.adnetworkKey = adnetworkKey;
    }
}
