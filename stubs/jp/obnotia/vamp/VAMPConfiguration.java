// Stand-in for the VAMP ad SDK (the SDK can't be had): the shared player configuration, kept as
// it is told.
package jp.obnotia.vamp;

public class VAMPConfiguration {
    private static final VAMPConfiguration instance = new VAMPConfiguration();

    public boolean playerCancelable;
    public String playerAlertTitleText;
    public String playerAlertBodyText;
    public String playerAlertCloseButtonText;
    public String playerAlertContinueButtonText;

    public static VAMPConfiguration getInstance() {
        return instance;
    }

    public void setPlayerCancelable(boolean cancelable) {
        playerCancelable = cancelable;
    }

    public void setPlayerAlertTitleText(String text) {
        playerAlertTitleText = text;
    }

    public void setPlayerAlertBodyText(String text) {
        playerAlertBodyText = text;
    }

    public void setPlayerAlertCloseButtonText(String text) {
        playerAlertCloseButtonText = text;
    }

    public void setPlayerAlertContinueButtonText(String text) {
        playerAlertContinueButtonText = text;
    }
}
