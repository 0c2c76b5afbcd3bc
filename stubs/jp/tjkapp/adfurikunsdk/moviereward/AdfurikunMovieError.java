// Stand-in for the Adfurikun ad SDK's error type (the SDK can't be had): the kind of failure.
package jp.tjkapp.adfurikunsdk.moviereward;

public class AdfurikunMovieError {
    public enum MovieErrorType {
        NO_AD, NETWORK_ERROR, OTHER_ERROR
    }

    public MovieErrorType errorType;

    public AdfurikunMovieError(MovieErrorType errorType) {
        this.errorType = errorType;
    }
}
