package cn.galvilio.icdevicemanager.notify.ble.model.upload;

/**
 * A characteristic's UUID and its property bits.
 */
public class ICBleCharacteristicModel extends ICBleUBaseModel {
    public String characteristic;
    /**
     * This is boxed, so it may be null. Test it before masking, e.g. property & 0x04.
     */
    public Integer property;
}
