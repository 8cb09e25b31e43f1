/*
 * Packages every argument of a notify or indicate switch so it can run later as an ICThreadManager
 * task; onRun passes the stored values unchanged to ICBleHandler.switchNotify, and the task holds
 * no state beyond them.
 */
package cn.galvilio.icdevicemanager.manager.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.galvilio.icdevicemanager.common.ICThreadManager;

public final class ICBleNotifyTask implements ICThreadManager.ICThreadTask {
    public final ICBleHandler handler;
    public final String mac;
    public final BluetoothGattCharacteristic characteristic;
    public final String characteristicUuid;
    public final boolean enable;
    public final ICBleHandlerLock lock;
    public final String service;
    public final String descriptorUuid;
    public final boolean indicate;
    public final ICPeripheral peripheral;

    /**
     * All fields are final and set once here; handler has to be non-null by the time onRun
     * executes.
     */
    public ICBleNotifyTask(ICBleHandler handler, String mac, BluetoothGattCharacteristic characteristic, String characteristicUuid, boolean enable, ICBleHandlerLock lock, String service, String descriptorUuid, boolean indicate, ICPeripheral peripheral) {
        this.handler = handler;
        this.mac = mac;
        this.characteristic = characteristic;
        this.characteristicUuid = characteristicUuid;
        this.enable = enable;
        this.lock = lock;
        this.service = service;
        this.descriptorUuid = descriptorUuid;
        this.indicate = indicate;
        this.peripheral = peripheral;
    }

    /**
     * Calls switchNotify with the arguments in the same order as the constructor takes them.
     */
    @Override
    public final void onRun() {
        this.handler.switchNotify(this.mac, this.characteristic, this.characteristicUuid, this.enable, this.lock, this.service, this.descriptorUuid, this.indicate, this.peripheral);
    }
}
