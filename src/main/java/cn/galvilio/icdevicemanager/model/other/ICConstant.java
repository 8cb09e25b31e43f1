/*
 * Groups the enums the device manager passes between its layers: communication type, skip mode,
 * Bluetooth power state, device connection state, and the result codes a setting command is
 * answered with.
 */
package cn.galvilio.icdevicemanager.model.other;

public class ICConstant {

    public enum ICDeviceCommunicationType {
        ICDeviceCommunicationTypeConnect,
        ICDeviceCommunicationTypeBroadcast
    }

    /**
     * The order is fixed: workers send the ordinal plus one as the device's mode code.
     */
    public enum ICSkipMode {
        ICSkipModeFreedom,
        ICSkipModeTiming,
        ICSkipModeCount
    }

    public enum ICBleState {
        /**
         * Only the powered-off state is named.
         */
        ICBleStatePoweredOff
    }

    public enum ICDeviceConnectState {
        ICDeviceConnectStateConnected,
        ICDeviceConnectStateDisconnected
    }

    public enum ICSettingCallBackCode {
        ICSettingCallBackCodeSuccess,
        ICSettingCallBackCodeFailed,
        ICSettingCallBackCodeFunctionIsNotSupport,
        ICSettingCallBackCodeInvalidParameter
    }
}
