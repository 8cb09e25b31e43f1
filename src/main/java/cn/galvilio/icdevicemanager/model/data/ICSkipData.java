package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

/**
 * One skip record of a node, live (isStabilized false) or final.
 */
public class ICSkipData implements Cloneable {
    public int nodeId;
    public int nodeInfo;
    public String nodeMac;
    public int battery;
    public ICConstant.ICSkipMode mode;
    public int time;
    public int setting;
    public int elapsed_time;
    public int actual_time;
    public int skip_count;
    public int avg_freq;
    public int fastest_freq;
    public int freq_count;
    public int most_jump;
    public int hr;
    public double calories_burned;
    public double fat_burn_efficiency;
    public boolean isStabilized;
    public List<ICSkipFreqData> freqs;

    @Override
    public ICSkipData clone() {
        try {
            return (ICSkipData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
