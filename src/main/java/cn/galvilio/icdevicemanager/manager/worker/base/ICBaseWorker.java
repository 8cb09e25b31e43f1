package cn.galvilio.icdevicemanager.manager.worker.base;

import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.manager.ble.ICBleHandler;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePNotifyModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.List;

/**
 * Drives one device: its BLE requests go to ICBleHandler, whose GATT callbacks come back to the
 * on* methods, and its events go to the delegate. Set device, scanInfo, userInfo and delegate,
 * then call initWorker().
 */
public abstract class ICBaseWorker {
    public ICDevice device;
    public ICScanDeviceInfo scanInfo;
    public ICUserInfo userInfo = new ICUserInfo();
    public int push_type;
    public ICWorkerDelegate delegate;
    /** Kept by ICBleHandler before each onConnectState. */
    public ICConstant.ICDeviceConnectState state = ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected;
    protected boolean bStop;
    protected final ICBaseWorker self = this;

    /** A batch of packets written one after another. */
    public static class ICBleWriteDataObject {
        public int eventId;
        public List<byte[]> datas;
    }

    public abstract void initWorker();

    /** Releases the device's connection and scan. */
    public void dealloc() {
        ICBleHandler.shared().removeWorker(this);
    }

    /** Ends the connection; onConnectState reports the disconnect. */
    public void stop() {
        bStop = true;
        cancelConnect();
    }

    protected void connect() {
        postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeConnect, null);
    }

    protected void cancelConnect() {
        postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeCancelConnect, null);
    }

    protected void discoverServices() {
        postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeDiscoverServices, null);
    }

    protected void discoverCharacteristics(String service) {
        postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeDiscoverCharacteristics, service);
    }

    protected void setNotify(boolean enable, String service, String characteristic) {
        ICBlePNotifyModel model = new ICBlePNotifyModel();
        model.service = service;
        model.characteristic = characteristic;
        model.enable = enable;
        postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeSetNotify, model);
    }

    public void writeData(byte[] data, String service, String characteristic, ICBlePWriteDataModel.ICBlePWriteDataType type) {
        ICBlePWriteDataModel model = new ICBlePWriteDataModel();
        model.service = service;
        model.characteristic = characteristic;
        model.data = data;
        model.type = type;
        postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeWriteValue, model);
    }

    protected void readData(String service, String characteristic) {
        ICBlePWriteDataModel model = new ICBlePWriteDataModel();
        model.service = service;
        model.characteristic = characteristic;
        postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeReadValue, model);
    }

    protected void startScan() {
        postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeStartScan, null);
    }

    protected void stopScan() {
        postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeStopScan, null);
    }

    protected void postBleEvent(ICBlePublishEvent.ICBlePublishEventType type, Object model) {
        ICBleHandler.shared().onPublish(this, type, model);
    }

    protected void postWorkerEvent(ICWUploadEvent.ICWUploadEventType type, Object data) {
        delegate.onWorkerEvent(device, type, data);
    }

    public void postFeedBackSettingEvent(Integer eventId, ICConstant.ICSettingCallBackCode code) {
        delegate.onSettingCallBack(eventId, code);
    }

    protected void postWorkerOver() {
        delegate.onWorkerOver(this);
    }

    public abstract void onBleStateChange(ICConstant.ICBleState state);

    public abstract void onConnectState(ICConstant.ICDeviceConnectState state, Exception error);

    public abstract void onDiscoverServices(List<String> services, Exception error);

    public abstract void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception error);

    public void onUpdateNotificationState(String service, ICBleCharacteristicModel model, Exception error) {
        if (error != null) {
            ICLoggerHandler.logError(device.macAddr, "notify state failed: %s", model.characteristic);
        } else {
            ICLoggerHandler.logInfo(device.macAddr, "notify state updated: %s", model.characteristic);
        }
    }

    public abstract void onUploadData(byte[] data, String service, ICBleCharacteristicModel model, Exception error);

    public abstract void onWriteResult(String service, ICBleCharacteristicModel model, Exception error);

    public abstract void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode code, Object data);
}
