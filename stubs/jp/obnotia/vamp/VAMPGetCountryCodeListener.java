// Stand-in for the VAMP ad SDK (the SDK can't be had): the answer to getCountryCode.
package jp.obnotia.vamp;

public interface VAMPGetCountryCodeListener {
    void onCountryCode(String countryCode);
}
