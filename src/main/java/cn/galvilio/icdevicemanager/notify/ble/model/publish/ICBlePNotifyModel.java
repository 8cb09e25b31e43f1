package cn.galvilio.icdevicemanager.notify.ble.model.publish;

/**
 * Switches the notifications of a characteristic on or off.
 */
public class ICBlePNotifyModel {
    public String service;
    public String characteristic;
    /**
     * When this is true, the worker tests expect ENABLE_NOTIFICATION_VALUE to be written to the
     * descriptor.
     */
    public boolean enable;
}
