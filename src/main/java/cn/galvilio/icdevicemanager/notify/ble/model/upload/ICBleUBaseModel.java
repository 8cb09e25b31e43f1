package cn.galvilio.icdevicemanager.notify.ble.model.upload;

/**
 * Base of the models the BLE layer hands back to a worker.
 */
public class ICBleUBaseModel {

    /**
     * Property bits of a characteristic, as Android's BluetoothGattCharacteristic gives them.
     */
    public enum ICBleCharacteristicProperty {
        /**
         * 0x04 is Android's PROPERTY_WRITE_NO_RESPONSE. Keep each value equal to the platform bit
         * so that masks against property work.
         */
        ICBleCharacteristicPropertyWriteWithoutResponse(0x04);

        private final int value;

        ICBleCharacteristicProperty(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
