package cn.galvilio.icdevicemanager.manager.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.manager.err.ICErrorCode;
import cn.galvilio.icdevicemanager.manager.err.ICErrorManager;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One connected device: its BluetoothGatt and its worker, to which it hands the GATT callbacks.
 */
public class ICPeripheral extends BluetoothGattCallback {
    public final ICBaseWorker worker;
    public final ICBleHandlerLock lock = new ICBleHandlerLock();
    public BluetoothGatt gatt;
    private final ICBleHandler handler;

    ICPeripheral(ICBleHandler handler, ICBaseWorker worker) {
        this.handler = handler;
        this.worker = worker;
    }

    static ICBleCharacteristicModel model(BluetoothGattCharacteristic characteristic) {
        ICBleCharacteristicModel model = new ICBleCharacteristicModel();
        model.characteristic = characteristic.getUuid().toString();
        model.property = characteristic.getProperties();
        return model;
    }

    private static String service(BluetoothGattCharacteristic characteristic) {
        return characteristic.getService().getUuid().toString();
    }

    private static Exception error(int status) {
        return status == BluetoothGatt.GATT_SUCCESS ? null : ICErrorManager.createError(ICErrorCode.ICErrorCodeBleOperationFailed);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            worker.state = ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected;
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            handler.removePeripheral(this);
            gatt.close();
            lock.unlock();
            worker.state = ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected;
        } else {
            return;
        }
        worker.onConnectState(worker.state, error(status));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        List<String> services = new ArrayList<>();
        for (BluetoothGattService service : gatt.getServices()) {
            services.add(service.getUuid().toString());
        }
        worker.onDiscoverServices(status == BluetoothGatt.GATT_SUCCESS ? services : null, error(status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        lock.unlock();
        worker.onWriteResult(service(characteristic), model(characteristic), error(status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        lock.unlock();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            worker.onUploadData(value, service(characteristic), model(characteristic), null);
        } else {
            ICLoggerHandler.logError(worker.device.macAddr, "read failed: %s, status = %d", characteristic.getUuid(), status);
        }
    }

    /** Android before 13 calls this form. */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        worker.onUploadData(value, service(characteristic), model(characteristic), null);
    }

    /** Android before 13 calls this form. */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        lock.unlock();
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        worker.onUpdateNotificationState(service(characteristic), model(characteristic), error(status));
    }
}
