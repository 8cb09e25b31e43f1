package cn.galvilio.icdevicemanager.model.device;

/**
 * Information about a connected device; the workers here only create it.
 */
public class ICDeviceInfo {
}
