package cn.galvilio.icdevicemanager.manager.err;

/**
 * Errors that the BLE layer hands to a worker's callbacks.
 */
public enum ICErrorCode {
    ICErrorCodeBleOperationFailed
}
