/*
 * Lists the setting commands a worker answers: user and skip settings, node queries and changes,
 * station and nick names, binding skip and heart-rate devices, client and root nodes, and leaving
 * the network.
 */
package cn.galvilio.icdevicemanager.notify.setting;

/**
 * The setting commands an app sends to a worker.
 */
public class ICSettingPublishEvent {

    public enum ICSettingPublishCode {
        ICSettingPublishCodeSetUserInfo,
        ICSettingPublishCodeSetSkipMode,
        ICSettingPublishCodeSetSkipStop,
        ICSettingPublishCodeQueryNode,
        ICSettingPublishCodeChangeStName,
        ICSettingPublishCodeBindDevice,
        ICSettingPublishCodeChangeNickName,
        ICSettingPublishCodeSetClientNode,
        ICSettingPublishCodeReadUserInfo,
        ICSettingPublishCodeChangeNodes,
        ICSettingPublishCodeExitNet,
        ICSettingPublishCodeSetRootNode,
        ICSettingPublishCodeBindHRDevice
    }
}
