package cn.galvilio.icdevicemanager.manager.worker.base;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

/**
 * The creator of a worker, told of everything the worker posts.
 */
public interface ICWorkerDelegate {

    void onWorkerEvent(ICDevice device, ICWUploadEvent.ICWUploadEventType type, Object data);

    void onSettingCallBack(Integer eventId, ICConstant.ICSettingCallBackCode code);

    void onWorkerOver(ICBaseWorker worker);
}
