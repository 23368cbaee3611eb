/*
 * Holds the settings for a secure connection as plain fields with getters and setters: a secure
 * mode flag, a peer certificate check flag, client certificate, private key, passphrase and root
 * certificate strings, and a numeric connection status. Nothing is validated or derived. Every
 * flag starts false, every string starts null and the status starts at 0.
 */
package com.zebra.rfid.api3;

public class SecureConnectionInfo {
    // secure mode flag
    private boolean secureMode = false;
    // peer certificate status
    private boolean validatePeerCertificate = false;
    // Client certificate info
    private String  clientCertificate = null;
    // Client private key
    private String  clientPrivateKey = null;
    // Passphrase
    private String  phraseInfo = null;
    // Root certificates
    private String  rootCertificate = null;
    // connection status
    private long    connectionStatus = 0;

    public boolean isSecureModeEnabled() {
        return secureMode;
    }

    public void setSecureMode(boolean secureMode) {
        this.secureMode = secureMode;
    }
    public boolean isValidatePeerCertificateEnabled() {
        return validatePeerCertificate;
    }

    /**
     * Both setValidatePeerCerticate and setValidatePeerCertificate write the same field, so either
     * one controls what isValidatePeerCertificateEnabled returns.
     */
    public void setValidatePeerCerticate(boolean validatePeerCerticate) {
        this.validatePeerCertificate = validatePeerCerticate;
    }

    public void setValidatePeerCertificate(boolean validatePeerCertificate) {
        this.validatePeerCertificate = validatePeerCertificate;
    }

    public String getClientCertificate() {
        return clientCertificate;
    }

    public void setClientCertificate(String clientCert) {
        this.clientCertificate = clientCert;
    }

    public String getClientPrivateKey() {
        return clientPrivateKey;
    }

    public void setClientPrivateKey(String clientPrivKey) {
        this.clientPrivateKey = clientPrivKey;
    }

    public String getPhraseInfo() {
        return phraseInfo;
    }

    /**
     * getPhraseInfo returns this passphrase, and the setter keeps the string as given, null
     * included.
     */
    public void setPhraseInfo(String passPhrase) {
        this.phraseInfo = passPhrase;
    }

    public String getRootCertificate() {
        return rootCertificate;
    }

    public void setRootCertificate(String rootCert) {
        this.rootCertificate = rootCert;
    }

    public long getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * The status is stored as given, with no check of its range.
     */
    public void setConnectionStatus(long connectionStatus) {
        this.connectionStatus = connectionStatus;
    }
}
