// Stand-in for the VAMP ad SDK (the SDK can't be had): why a load or show failed.
package jp.obnotia.vamp;

public enum VAMPError {
    UNKNOWN, NOT_LOADED_AD, FREQUENCY_CAPPED
}
