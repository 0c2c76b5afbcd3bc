// Stand-in for the VAMP ad SDK (the SDK can't be had): the privacy values and the answer to
// isEUAccess.
package jp.obnotia.vamp;

public class VAMPPrivacySettings {
    public enum ConsentStatus {
        UNKNOWN, ACCEPTED, DENIED
    }

    public enum UnderAgeOfConsent {
        UNKNOWN, TRUE, FALSE
    }

    public interface UserConsentListener {
        void onRequired(boolean required);
    }
}
