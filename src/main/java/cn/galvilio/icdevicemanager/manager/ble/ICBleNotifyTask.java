package cn.galvilio.icdevicemanager.manager.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.galvilio.icdevicemanager.common.ICThreadManager;

/**
 * Carries the arguments of a setNotify call so that the handler runs it later on the thread that
 * executes this task.
 */
public final class ICBleNotifyTask implements ICThreadManager.ICThreadTask {
    public final ICBleHandler handler;
    public final String firstText;
    public final BluetoothGattCharacteristic characteristic;
    public final String secondText;
    public final boolean firstFlag;
    public final ICBleHandlerLock lock;
    public final String thirdText;
    public final String fourthText;
    public final boolean secondFlag;
    public final ICPeripheral peripheral;

    public ICBleNotifyTask(ICBleHandler iCBleHandler, String str, BluetoothGattCharacteristic bluetoothGattCharacteristic, String str2, boolean z, ICBleHandlerLock iCBleHandlerLock, String str3, String str4, boolean z2, ICPeripheral iCPeripheral) {
        this.handler = iCBleHandler;
        this.firstText = str;
        this.characteristic = bluetoothGattCharacteristic;
        this.secondText = str2;
        this.firstFlag = z;
        this.lock = iCBleHandlerLock;
        this.thirdText = str3;
        this.fourthText = str4;
        this.secondFlag = z2;
        this.peripheral = iCPeripheral;
    }

    @Override
    public final void onRun() {
        // Hands every captured value back to the handler in the order the constructor stored them.
        this.handler._lambda$setNotify$1$cn_galvilio_icdevicemanager_manager_ble_ICBleHandler(this.firstText, this.characteristic, this.secondText, this.firstFlag, this.lock, this.thirdText, this.fourthText, this.secondFlag, this.peripheral);
    }
}
