/*
 * Names the Bluetooth requests a worker can post: connecting and cancelling, discovering services
 * and characteristics, switching notifications, writing and reading values, and starting or
 * stopping a scan.
 */
package cn.galvilio.icdevicemanager.notify.ble;

/**
 * The BLE requests a worker sends to ICBleHandler.
 */
public class ICBlePublishEvent {

    public enum ICBlePublishEventType {
        ICBlePublishEventTypeConnect,
        ICBlePublishEventTypeCancelConnect,
        ICBlePublishEventTypeDiscoverServices,
        ICBlePublishEventTypeDiscoverCharacteristics,
        ICBlePublishEventTypeSetNotify,
        ICBlePublishEventTypeWriteValue,
        ICBlePublishEventTypeReadValue,
        ICBlePublishEventTypeStartScan,
        ICBlePublishEventTypeStopScan
    }
}
