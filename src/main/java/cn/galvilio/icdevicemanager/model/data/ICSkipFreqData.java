package cn.galvilio.icdevicemanager.model.data;

/**
 * One segment of a skip session: its duration and the skips in it.
 */
public class ICSkipFreqData {
    public int duration;
    public int skip_count;
}
