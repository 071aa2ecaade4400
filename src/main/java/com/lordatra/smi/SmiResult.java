package com.lordatra.smi;

import com.lordatra.smi.config.UsageLimits;

/**
 * Outcome of a sponsored-data request: state, reason, operator url and the VPN credentials
 * taken from the gateway's answer.
 */
public class SmiResult {

    private SdState sdState = SdState.SD_NOT_AVAILABLE;
    private SdReason sdReason = SdReason.SD_NOT_AVAILABLE_REASON_UNKNOWN;
    private String url;
    private String userName;
    private String password;
    private String vpnSdHost;
    private int vpnSdPort;

    public SmiResult() {
    }

    public SmiResult(SdReason sdReason) {
        this.sdReason = sdReason;
    }

    public SmiResult(UsageLimits answer) {
        setZmi(answer);
    }

    // Takes the state and the VPN credentials from the gateway's answer.
    public void setZmi(UsageLimits answer) {
        sdState = SdState.valueOf(answer.getStatus());
        userName = answer.getUserName();
        password = answer.getPassword();
        vpnSdHost = answer.getVpnSdHost();
        vpnSdPort = answer.getVpnSdPort();
    }

    public SdState getSdState() {
        return sdState;
    }

    public void setSdState(SdState sdState) {
        this.sdState = sdState;
    }

    public SdReason getSdReason() {
        return sdReason;
    }

    public void setSdReason(SdReason sdReason) {
        this.sdReason = sdReason;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getVpnSdHost() {
        return vpnSdHost;
    }

    public int getVpnSdPort() {
        return vpnSdPort;
    }
}
