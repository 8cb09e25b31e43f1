package cn.galvilio.icbleprotocol;

/**
 * Stand-in (see ICBleProtocol): the result of feeding one packet to ICBleProtocol.addData.
 */
public class ICBleProtocolPacketData {
    /** One of the ICBlePacketStatus values. */
    public Integer status;
    /** The whole frame, once status is ICBlePacketStatusPerfect. */
    public byte[] data;

    public static class ICBlePacketStatus {
        public static final int ICBlePacketStatusPerfect = 0;
        public static final int ICBlePacketStatusIncomplete = 1;
        public static final int ICBlePacketStatusCorrupt = 2;
    }
}
