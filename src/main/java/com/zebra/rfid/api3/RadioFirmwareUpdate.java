package com.zebra.rfid.api3;

/**
 * This class provides methods to perform update operations on the RFID Radio
 * firmware.
 */
public class RadioFirmwareUpdate {
    /**
     * Native handle passed to every l and be.a call made by this instance.
     */
    int handle;
    RadioFirmwareUpdate() {}

    /**
     * Last status read successfully; getUpdateStatus hands it back unchanged when a read fails.
     */
    UpdateStatus updateStatus = new UpdateStatus();

    /**
     * This function returns current update status of the RFID radio firmware.
     * On failure the last known status is returned.
     *
     * @return Update status of the radio firmware.
     */
    public UpdateStatus getUpdateStatus() throws InvalidUsageException, OperationFailureException{
        // A fresh object is filled on each call and cached only on success, so a failed read never
        // alters the cached status.
        UpdateStatus updateStatus = new UpdateStatus();
        RFIDResults results = l.a(handle, updateStatus);
        if (RFIDResults.RFID_API_SUCCESS != results) {
            be.a(handle, "RadioFirmwareUpdate.UpdateStatus", results, true);
        } else {
            this.updateStatus = updateStatus;
        }
        return this.updateStatus;
    }

    /**
     * This function starts an update operation for the RFID radio firmware.
     *
     * @param softwareUpdateInfo Firmware update information.
     */
    public void update(String softwareUpdateInfo) throws InvalidUsageException, OperationFailureException{
        // Check if passed string is not null 
        if(softwareUpdateInfo==null){
            throw new InvalidUsageException("RadioFirmwareUpdate.Update - SoftwareUpdateInfo parameter", "ERROR_PARAMETER_NULL");
        }
        // check if it has zero length
        if(softwareUpdateInfo.length()==0){
            throw new InvalidUsageException("RadioFirmwareUpdate.Update - SoftwareUpdateInfo parameter", "ERROR_PARAM_LENGTH_ZERO");
        }
        // check if it is the empty string
        if(softwareUpdateInfo==""){
            throw new InvalidUsageException("RadioFirmwareUpdate.Update - SoftwareUpdateInfo parameter", "ERROR_PARAMETER_EMPTY");
        }

        RFIDResults results = l.b(handle, softwareUpdateInfo);
        if (RFIDResults.RFID_API_SUCCESS != results) {
            be.a(handle, "UpdateRadioFirmware", results, true);
        }
    }
}
