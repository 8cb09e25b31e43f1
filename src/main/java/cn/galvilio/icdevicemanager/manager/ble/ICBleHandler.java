package cn.galvilio.icdevicemanager.manager.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.manager.err.ICErrorCode;
import cn.galvilio.icdevicemanager.manager.err.ICErrorManager;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePNotifyModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carries out the BLE requests of every worker through Android's BluetoothAdapter and
 * BluetoothGatt, and tells every live worker when Bluetooth is switched off. The app hands it the
 * Context once through init().
 */
public class ICBleHandler {
    private static final String CLIENT_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    private static ICBleHandler instance;

    private Context context;
    /** Connected or connecting devices by MAC address. */
    private final Map<String, ICPeripheral> peripherals = new ConcurrentHashMap<>();
    private final Map<ICBaseWorker, ScanCallback> scans = new ConcurrentHashMap<>();
    private final Set<ICBaseWorker> workers = ConcurrentHashMap.newKeySet();

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                for (ICBaseWorker worker : new ArrayList<>(workers)) {
                    worker.onBleStateChange(ICConstant.ICBleState.ICBleStatePoweredOff);
                }
            }
        }
    };

    public static synchronized ICBleHandler shared() {
        if (instance == null) {
            instance = new ICBleHandler();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == this.context) {
            return;
        }
        this.context = appContext;
        appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private BluetoothAdapter adapter() {
        return context.getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Carries out one BLE request of a worker. */
    public void onPublish(ICBaseWorker worker, ICBlePublishEvent.ICBlePublishEventType type, Object model) {
        workers.add(worker);
        String mac = worker.device.macAddr;
        if (type == ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeConnect) {
            ICPeripheral peripheral = new ICPeripheral(this, worker);
            peripherals.put(mac, peripheral);
            peripheral.gatt = adapter().getRemoteDevice(mac).connectGatt(context, false, peripheral);
            return;
        }
        if (type == ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeStartScan) {
            ScanCallback callback = new ScanCallback() {
            };
            scans.put(worker, callback);
            adapter().getBluetoothLeScanner().startScan(callback);
            return;
        }
        if (type == ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeStopScan) {
            stopScan(worker);
            return;
        }
        ICPeripheral peripheral = peripherals.get(mac);
        if (peripheral == null) {
            ICLoggerHandler.logWarn(mac, "not connected, %s dropped", type);
            return;
        }
        switch (type) {
            case ICBlePublishEventTypeCancelConnect:
                peripheral.gatt.disconnect();
                break;
            case ICBlePublishEventTypeDiscoverServices:
                if (!peripheral.gatt.discoverServices()) {
                    worker.onDiscoverServices(null, ICErrorManager.createError(ICErrorCode.ICErrorCodeBleOperationFailed));
                }
                break;
            case ICBlePublishEventTypeDiscoverCharacteristics:
                discoverCharacteristics(peripheral, (String) model);
                break;
            case ICBlePublishEventTypeSetNotify:
                setNotify(peripheral, (ICBlePNotifyModel) model);
                break;
            case ICBlePublishEventTypeWriteValue:
                writeValue(peripheral, (ICBlePWriteDataModel) model);
                break;
            case ICBlePublishEventTypeReadValue:
                readValue(peripheral, (ICBlePWriteDataModel) model);
                break;
            default:
                break;
        }
    }

    /** Forgets a worker that is done with: closes its connection and stops its scan. */
    public void removeWorker(ICBaseWorker worker) {
        workers.remove(worker);
        stopScan(worker);
        ICPeripheral peripheral = peripherals.get(worker.device.macAddr);
        if (peripheral != null && peripheral.worker == worker) {
            removePeripheral(peripheral);
            peripheral.gatt.close();
        }
    }

    void removePeripheral(ICPeripheral peripheral) {
        peripherals.remove(peripheral.worker.device.macAddr, peripheral);
    }

    private void stopScan(ICBaseWorker worker) {
        ScanCallback callback = scans.remove(worker);
        if (callback != null) {
            adapter().getBluetoothLeScanner().stopScan(callback);
        }
    }

    private void discoverCharacteristics(ICPeripheral peripheral, String service) {
        BluetoothGattService gattService = peripheral.gatt.getService(UUID.fromString(service));
        List<ICBleCharacteristicModel> characteristics = new ArrayList<>();
        if (gattService == null) {
            peripheral.worker.onDiscoverCharacteristics(service, characteristics, ICErrorManager.createError(ICErrorCode.ICErrorCodeBleOperationFailed));
            return;
        }
        for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
            characteristics.add(ICPeripheral.model(characteristic));
        }
        peripheral.worker.onDiscoverCharacteristics(service, characteristics, null);
    }

    private BluetoothGattCharacteristic findCharacteristic(ICPeripheral peripheral, String service, String characteristic) {
        BluetoothGattService gattService = peripheral.gatt.getService(UUID.fromString(service));
        BluetoothGattCharacteristic found = gattService == null ? null : gattService.getCharacteristic(UUID.fromString(characteristic));
        if (found == null) {
            ICLoggerHandler.logError(peripheral.worker.device.macAddr, "no characteristic %s", characteristic);
        }
        return found;
    }

    /** Runs the switch on the work thread, as ICBleNotifyTask. */
    private void setNotify(ICPeripheral peripheral, ICBlePNotifyModel model) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(peripheral, model.service, model.characteristic);
        boolean indicate = characteristic != null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        ICThreadManager.shared().runOnWorkThread(new ICBleNotifyTask(this, peripheral.worker.device.macAddr, characteristic, model.characteristic,
                model.enable, peripheral.lock, model.service, CLIENT_CONFIG_UUID, indicate, peripheral));
    }

    /**
     * The body of ICBleNotifyTask: switches the characteristic's notifications (or indications) on
     * or off and writes its client configuration descriptor to match.
     */
    void switchNotify(String mac, BluetoothGattCharacteristic characteristic, String characteristicUuid, boolean enable,
                      ICBleHandlerLock lock, String service, String descriptorUuid, boolean indicate, ICPeripheral peripheral) {
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(UUID.fromString(descriptorUuid));
        if (descriptor == null || !peripheral.gatt.setCharacteristicNotification(characteristic, enable)) {
            ICLoggerHandler.logError(mac, "set notify failed: %s %s", service, characteristicUuid);
            return;
        }
        lock.lock();
        descriptor.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!peripheral.gatt.writeDescriptor(descriptor)) {
            lock.unlock();
            ICLoggerHandler.logError(mac, "write descriptor failed: %s", characteristicUuid);
        }
    }

    private void writeValue(ICPeripheral peripheral, ICBlePWriteDataModel model) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(peripheral, model.service, model.characteristic);
        if (characteristic == null) {
            return;
        }
        peripheral.lock.lock();
        characteristic.setWriteType(model.type == ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(model.data);
        if (!peripheral.gatt.writeCharacteristic(characteristic)) {
            peripheral.lock.unlock();
            ICLoggerHandler.logError(peripheral.worker.device.macAddr, "write failed: %s", model.characteristic);
        }
    }

    private void readValue(ICPeripheral peripheral, ICBlePWriteDataModel model) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(peripheral, model.service, model.characteristic);
        if (characteristic == null) {
            return;
        }
        peripheral.lock.lock();
        if (!peripheral.gatt.readCharacteristic(characteristic)) {
            peripheral.lock.unlock();
            ICLoggerHandler.logError(peripheral.worker.device.macAddr, "read failed: %s", model.characteristic);
        }
    }
}
