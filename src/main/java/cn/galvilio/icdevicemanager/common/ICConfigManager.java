package cn.galvilio.icdevicemanager.common;

import cn.galvilio.icdevicemanager.model.device.ICDevice;

import java.util.ArrayList;
import java.util.List;

public class ICConfigManager {
    private static ICConfigManager instance;

    /** Font size of the text that ICTextTool renders. */
    public int textFontSize = 16;
    /** Height of the image that ICTextTool renders text into. */
    public int textImageHeight = 16;
    /** Devices whose results are not acknowledged to the station. */
    public List<ICDevice> ignoreDevices = new ArrayList<>();

    public static synchronized ICConfigManager shared() {
        if (instance == null) {
            instance = new ICConfigManager();
        }
        return instance;
    }
}
