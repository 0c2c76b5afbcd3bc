// Stand-in for the Adfurikun ad SDK's listener type (the SDK can't be had): the six events the
// SDK reports to the game.
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunMovieListener {
    void onPrepareSuccess(String appId);
    void onPrepareFailure(String appId, AdfurikunMovieError error);
    void onStartPlaying(MovieData data);
    void onFinishedPlaying(MovieData data);
    void onFailedPlaying(MovieData data);
    void onAdClose(MovieData data);
}
