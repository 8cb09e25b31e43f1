package cn.galvilio.icdevicemanager.model.device;

public class ICUserInfo implements Cloneable {
    /** Body weight in kg, used for the calorie figures. */
    public double weight;
    public int nodeId;
    public String nickName;
    public int headType;
    public int sclass;
    public int grade;
    public int studentNo;

    @Override
    public ICUserInfo clone() {
        try {
            return (ICUserInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
