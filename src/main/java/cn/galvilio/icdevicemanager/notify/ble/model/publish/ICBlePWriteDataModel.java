package cn.galvilio.icdevicemanager.notify.ble.model.publish;

/**
 * A characteristic of a service, and the bytes to write to it (none for a read).
 */
public class ICBlePWriteDataModel {
    public String service;
    public String characteristic;
    public byte[] data;
    public ICBlePWriteDataType type;

    /**
     * WriteWithoutResponse corresponds to the 0x04 property bit in ICBleCharacteristicProperty.
     */
    public enum ICBlePWriteDataType {
        ICBlePWriteDataTypeWriteWithResponse,
        ICBlePWriteDataTypeWriteWithoutResponse
    }
}
