package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * What the scan found out about a device.
 */
public class ICScanDeviceInfo {
    public String broadcastName;
    public ICConstant.ICDeviceCommunicationType communication_type;
    public int deviceSubType;
    public int nodeId;
}
