/*
 * Keeps two flags, secure mode and peer certificate validation, both false until set.
 * setValidatePeerCerticate is the only setter for the second flag.
 */
package com.zebra.rfid.api3;

public class SecureModeConfig {

	private boolean secureMode = false;
    private boolean validatePeerCertificate = false;
    
    public boolean isSecureModeEnabled(){
        return  secureMode;
    }
    
    public void setSecureMode(boolean enable){
        secureMode = enable;
    }
    public boolean isValidatePeerCertificateEnabled(){
        return validatePeerCertificate;
    }
    public void setValidatePeerCerticate(boolean enable) {
    	validatePeerCertificate = enable;
	}
}
