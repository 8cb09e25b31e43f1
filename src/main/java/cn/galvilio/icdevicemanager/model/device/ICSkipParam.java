package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * A skip mode with its setting (seconds or count) and match mode.
 */
public class ICSkipParam {
    public ICConstant.ICSkipMode mode;
    public int param;
    public int matchMode;
}
