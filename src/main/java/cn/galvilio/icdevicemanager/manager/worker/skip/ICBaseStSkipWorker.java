package cn.galvilio.icdevicemanager.manager.worker.skip;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICSkipFreqData;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ICBaseStSkipWorker extends ICBaseWorker {
    private static final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_HARDWAREVER_UUID = "00002a27-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MANFNAME_UUID = "00002a29-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MODEL_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFF4-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFF1-0000-1000-8000-00805F9B34FB";
    private static final String DEVINFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String SERVICE_UUID = "0000FFC0-0000-1000-8000-00805F9B34FB";
    boolean _bStabilized;
    int _battery;
    private ICTimer _delayTimer;
    private ICDeviceInfo _deviceInfo;
    private ArrayList<String> _deviceInfoUUIDs;
    private int _deviceInfoUUIDsReadIndex;
    boolean _isCall;
    boolean _isConnected;
    private boolean _isWriting;
    private ICBleProtocol _protocolHandler;
    ICSkipData _skipData;
    private ArrayList<ICBaseWorker.ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;
    private int _lastTime = 0;
    private int _lastUploadTime = 0;
    private boolean isShouba = false;
    private int nodeId = 0;

    public void initWorker() {
        this._isConnected = false;
        // This reads scanInfo directly, while the rest of the method uses self.scanInfo. A null
        // broadcastName throws here before the nodeId parse is reached.
        this.isShouba = this.scanInfo.broadcastName.equalsIgnoreCase("tmts");
        ArrayList<String> arrayList = new ArrayList<>();
        this._deviceInfoUUIDs = arrayList;
        arrayList.add(CHARACTERISTICS_MAC_UUID);
        this._deviceInfoUUIDs.add(CHARACTERISTICS_MODEL_UUID);
        this._deviceInfoUUIDs.add(CHARACTERISTICS_SOFTWAREVER_UUID);
        this._deviceInfoUUIDs.add(CHARACTERISTICS_FIRMWAREVER_UUID);
        this._deviceInfoUUIDs.add(CHARACTERISTICS_HARDWAREVER_UUID);
        this._deviceInfoUUIDs.add(CHARACTERISTICS_MANFNAME_UUID);
        this._deviceInfoUUIDsReadIndex = 0;
        this._deviceInfo = new ICDeviceInfo();
        this._bStabilized = false;
        this._isCall = false;
        this._isWriting = false;
        this._writeDatas = new ArrayList<>();
        this._writeIndex = 0;
        // The broadcast name must contain an underscore followed by a hex field, for example
        // "xx_1A" gives nodeId 26. A name with no underscore throws
        // ArrayIndexOutOfBoundsException, and a field that is not hex throws
        // NumberFormatException.
        this.nodeId = Integer.parseInt(this.self.scanInfo.broadcastName.split("_")[1], 16);
        this._battery = -1;
        this._protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeSt);
        // Broadcast devices are never connected. The worker reports itself connected at once and
        // listens to scans, so none of the GATT callbacks below run for them.
        if (this.self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this._isConnected = true;
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
            return;
        }
        connect();
    }

    public void dealloc() {
        ICTimer iCTimer = this._delayTimer;
        if (iCTimer != null) {
            iCTimer.stop();
            this._delayTimer = null;
        }
        super.dealloc();
    }

    private void addWriteDatasNoEventId(List<byte[]> data) {
        ICBaseWorker.ICBleWriteDataObject obj = new ICBaseWorker.ICBleWriteDataObject();
        obj.eventId = 0;
        obj.datas = data;
        addWriteDatas(obj);
    }

    /**
     * This is a FIFO of multi-packet writes. Only the head object is in flight, and _writeIndex
     * points at its current packet. A write starts here only when the queue was empty and idle;
     * otherwise writeNext, driven by onWriteResult, drains the queue in order.
     */
    private void addWriteDatas(ICBaseWorker.ICBleWriteDataObject data) {
        // Null or empty batches are dropped with a warning, so an empty list never sits at the
        // head and stalls the queue.
        if (data == null || data.datas.size() == 0) {
            ICLoggerHandler.logWarn(this.device.macAddr, "write data is empty");
            return;
        }
        Integer oldCount = this._writeDatas.size();
        this._writeDatas.add(data);
        if (!this._isWriting && oldCount.intValue() == 0) {
            this._writeIndex = 0;
            List<byte[]> curDatas = this._writeDatas.get(0).datas;
            this._isWriting = true;
            writeData(curDatas.get(this._writeIndex.intValue()), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * This is called after each write completes. It advances to the next packet of the head
     * object. When the head is used up, it is removed and the next object starts at index 0. When
     * the queue is empty, writing stops.
     */
    private void writeNext() {
        List<byte[]> curDatas;
        // A result can arrive for a write that did not go through the queue, since the command
        // methods below write directly. With an empty queue this only resets the state.
        if (this._writeDatas.size() == 0) {
            this._writeIndex = 0;
            this._isWriting = false;
            return;
        }
        Integer valueOf = Integer.valueOf(this._writeIndex.intValue() + 1);
        this._writeIndex = valueOf;
        this._isWriting = false;
        List<byte[]> curDatas2 = this._writeDatas.get(0).datas;
        if (valueOf.intValue() >= curDatas2.size()) {
            this._writeIndex = 0;
            this._writeDatas.remove(0);
            if (this._writeDatas.size() != 0) {
                curDatas = this._writeDatas.get(0).datas;
            } else {
                curDatas = null;
            }
        } else {
            curDatas = curDatas2;
        }
        if (curDatas != null) {
            this._isWriting = true;
            writeData(curDatas.get(this._writeIndex.intValue()), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Calories are whole-number integer arithmetic on (truncated weight × 12 × seconds) / 3600.
     * For example, 60 kg for 600 s gives 60 × 12 × 600 / 3600 = 120. Fractional kilograms are
     * dropped before multiplying.
     */
    private double calcCalories(long second, double weight) {
        if (second < 1 || weight <= 0.0d) {
            return 0;
        }
        // The 1000 factors cancel. The long math only guards the product against int overflow on
        // long sessions.
        return ICCommon.ceil((long) ((1000 * ((long) weight * 12) * second) / 3600 / 1000));
    }

    /**
     * This scales calories per second to calories per hour. For example, 120 calories over 600 s
     * gives 120 / 600 × 3600 = 720.
     */
    private double calcFatBurned(long second, double calories) {
        // A zero elapsed time returns 0 early, so this never divides by zero.
        if (second < 1 || calories <= 0.0d) {
            return 0;
        }
        return ICCommon.ceil((calories / ((double) second)) * 3600.0d);
    }

    /**
     * This acknowledges a device packet. It writes without response and outside the queue, so it
     * does not trigger writeNext ordering.
     */
    void writeResp(int cmd, int retOpCode, int retNodeId, int status) {
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", Integer.valueOf(cmd));
        params.put("opcode", Integer.valueOf(retOpCode));
        params.put("nodeId", Integer.valueOf(retNodeId));
        params.put("success", Integer.valueOf(status));
        for (byte[] data : this._protocolHandler.encodeData(params, 161)) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void stopSkip(int type) {
        Map<String, Object> params = new HashMap<>();
        params.put("device_type", 96);
        params.put("type", Integer.valueOf(type));
        for (byte[] data : this._protocolHandler.encodeData(params, 194)) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void queryNode() {
        Map<String, Object> params = new HashMap<>();
        params.put("device_type", Integer.valueOf(getDeviceType()));
        params.put("type", 1);
        for (byte[] data : this._protocolHandler.encodeData(params, 225)) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void changeName(String name, int srcId, int dstId) {
        Map<String, Object> params = new HashMap<>();
        params.put("device_type", Integer.valueOf(getDeviceType()));
        params.put("name", name);
        params.put("dstId", Integer.valueOf(dstId));
        params.put("srcId", Integer.valueOf(srcId));
        for (byte[] data : this._protocolHandler.encodeData(params, 196)) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void bindDevice(int srcId, int dstId, int stNo) {
        Map<String, Object> params = new HashMap<>();
        params.put("device_type", Integer.valueOf(getDeviceType()));
        params.put("srcId", Integer.valueOf(srcId));
        params.put("dstId", Integer.valueOf(dstId));
        params.put("st_no", Integer.valueOf(stNo));
        for (byte[] data : this._protocolHandler.encodeData(params, 197)) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void updateTime() {
        // The & -1 mask keeps all bits of the long, so the cast simply truncates the timestamp to
        // its low 32 bits.
        int timestamp = (int) (ICCommon.getTimestamp() & -1);
        Map<String, Object> params = new HashMap<>();
        params.put("device_type", Integer.valueOf(getDeviceType()));
        params.put("time", Integer.valueOf(timestamp));
        params.put("nodeId", Integer.valueOf(this.nodeId));
        for (byte[] data : this._protocolHandler.encodeData(params, 193)) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void updateInfo(int mode, int param) {
        int timestamp = (int) ((-1) & ICCommon.getTimestamp());
        Map<String, Object> params = new HashMap<>();
        params.put("device_type", Integer.valueOf(getDeviceType()));
        params.put("time", Integer.valueOf(timestamp));
        // The send interval is fixed at 10 for every mode change.
        params.put("send_interval", 10);
        params.put("mode", Integer.valueOf(mode));
        params.put("param", Integer.valueOf(param));
        for (byte[] data : this._protocolHandler.encodeData(params, 192)) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * One notification can decode into several records. Each record is dispatched by its opcode,
     * and every record must carry cmd, opcode, nodeId and nodeInfo, or unboxing throws.
     */
    void handlePacketData(ICBleProtocolPacketData info, String serviceUUid) {
        if (info.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            int retNodeId = 0;
            List<Map<String, Object>> rets = this._protocolHandler.decodeData(info.data, 0);
            for (Map<String, Object> ret : rets) {
                ICLoggerHandler.logInfo(this.self.device.macAddr, "decode data:%s", ICCommon.convertDictToString(ret));
                int cmd = ((Integer) ret.get("cmd")).intValue();
                int retOpCode = ((Integer) ret.get("opcode")).intValue();
                int retNodeId2 = ((Integer) ret.get("nodeId")).intValue();
                int retNodeInfo = ((Integer) ret.get("nodeInfo")).intValue();
                // Opcode 245 is live progress. The record is kept in _skipData between packets and
                // posted as not stabilized.
                if (retOpCode == 245) {
                    int mode = ((Integer) ret.get("mode")).intValue();
                    int param = ((Integer) ret.get("param")).intValue();
                    int elapsed_time = ((Integer) ret.get("count_time")).intValue();
                    int skip_count = ((Integer) ret.get("count")).intValue();
                    int freq_count = ((Integer) ret.get("freq_count")).intValue();
                    int battery = ((Integer) ret.get("battery")).intValue();
                    if (this._skipData == null) {
                        this._skipData = new ICSkipData();
                        // A freshly created record starts with skip_count -1, which is not a valid
                        // count, until a live packet with a nonzero mode fills it in.
                        this._skipData.skip_count = -1;
                    }
                    ICConstant.ICSkipMode skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                    // A mode outside 0 to 3 is still accepted and reported as freedom mode.
                    if (mode != 0) {
                        if (mode != 1) {
                            if (mode == 2) {
                                skipMode = ICConstant.ICSkipMode.ICSkipModeTiming;
                            } else if (mode == 3) {
                                skipMode = ICConstant.ICSkipMode.ICSkipModeCount;
                            }
                        } else {
                            skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                        }
                        this._skipData.nodeId = retNodeId2;
                        this._skipData.battery = battery;
                        this._skipData.nodeInfo = retNodeInfo;
                        this._skipData.mode = skipMode;
                        this._skipData.time = (int) ((-1) & ICCommon.getTimestamp());
                        this._skipData.elapsed_time = elapsed_time;
                        this._skipData.skip_count = skip_count;
                        this._skipData.setting = param;
                        this._skipData.freq_count = freq_count;
                        this._skipData.actual_time = elapsed_time;
                        this._skipData.avg_freq = 0;
                        this._skipData.fastest_freq = 0;
                        this._skipData.calories_burned = calcCalories((long) elapsed_time, this.self.userInfo.weight);
                        this._skipData.fat_burn_efficiency = calcFatBurned((long) elapsed_time, this._skipData.calories_burned);
                        this._skipData.isStabilized = false;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, this._skipData.clone());
                    } else {
                        continue;
                    }
                } else if (retOpCode == 246) {
                    int mode2 = ((Integer) ret.get("mode")).intValue();
                    int param2 = ((Integer) ret.get("param")).intValue();
                    int realTime = ((Integer) ret.get("count_time")).intValue();
                    int time = ((Integer) ret.get("time")).intValue();
                    int skip_count2 = ((Integer) ret.get("count")).intValue();
                    int avg_freq = ((Integer) ret.get("avg")).intValue();
                    int fastest_freq = ((Integer) ret.get("fast")).intValue();
                    int freq_count2 = ((Integer) ret.get("freq_count")).intValue();
                    if (this._skipData == null) {
                        this._skipData = new ICSkipData();
                    }
                    if (retNodeId == 0) {
                        retNodeId = retNodeId2;
                    }
                    this._skipData.nodeId = retNodeId2;
                    this._skipData.nodeInfo = retNodeInfo;
                    this._skipData.time = time;
                    this._skipData.isStabilized = true;
                    this._lastTime = time;
                    this._skipData.freq_count = freq_count2;
                    this._skipData.most_jump = 0;
                    // An unknown mode leaves whatever mode the reused _skipData already held.
                    if (mode2 != 1) {
                        if (mode2 == 2) {
                            this._skipData.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                        } else if (mode2 == 3) {
                            this._skipData.mode = ICConstant.ICSkipMode.ICSkipModeCount;
                        }
                    } else {
                        this._skipData.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                    }
                    this._skipData.freqs = null;
                    this._skipData.avg_freq = avg_freq;
                    this._skipData.fastest_freq = fastest_freq;
                    this._skipData.elapsed_time = realTime;
                    this._skipData.actual_time = realTime;
                    this._skipData.skip_count = skip_count2;
                    this._skipData.setting = param2;
                    this._skipData.calories_burned = calcCalories((long) realTime, this.self.userInfo.weight);
                    this._skipData.fat_burn_efficiency = calcFatBurned((long) realTime, this._skipData.calories_burned);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, this._skipData.clone());
                    this._skipData = null;
                    writeResp(225, 246, retNodeId2, 1);
                } else if (retOpCode == 255) {
                    for (Map node : (List<Map>) ret.get("nodes")) {
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, node);
                    }
                } else if (retOpCode == 244) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("nodeId", Integer.valueOf(retNodeId2));
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, data);
                } else if (retOpCode == 241) {
                    Map<String, Object> data2 = new HashMap<>();
                    data2.put("nodeId", Integer.valueOf(retNodeId2));
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, data2);
                } else if (retOpCode == 247) {
                    int battery2 = ((Integer) ret.get("battery")).intValue();
                    Map<String, Object> data3 = new HashMap<>();
                    // Battery-only updates are posted as a plain map tagged with this type value
                    // instead of an ICSkipData.
                    data3.put("type", 65311);
                    data3.put("nodeId", Integer.valueOf(retNodeId2));
                    data3.put("battery", Integer.valueOf(battery2));
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data3);
                } else {
                    // Opcode 249 is a finished result that includes frequency segments. It is
                    // acknowledged with opcode 248 and status 3, unlike 246, which echoes its own
                    // opcode with status 1.
                    if (retOpCode == 249) {
                        int mode3 = ((Integer) ret.get("mode")).intValue();
                        int param3 = ((Integer) ret.get("param")).intValue();
                        int realTime2 = ((Integer) ret.get("count_time")).intValue();
                        int time2 = ((Integer) ret.get("time")).intValue();
                        int runTime = ((Integer) ret.get("realTime")).intValue();
                        int skip_count3 = ((Integer) ret.get("count")).intValue();
                        int avg_freq2 = ((Integer) ret.get("avg")).intValue();
                        int fastest_freq2 = ((Integer) ret.get("fast")).intValue();
                        int freq_count3 = ((Integer) ret.get("freq_count")).intValue();
                        int mostJump = ((Integer) ret.get("mostJump")).intValue();
                        int mostJumpTime = ((Integer) ret.get("mostJumpTime")).intValue();
                        List durations = (List) ret.get("durations");
                        if (this._skipData == null) {
                            this._skipData = new ICSkipData();
                        }
                        if (retNodeId == 0) {
                            retNodeId = retNodeId2;
                        }
                        this._skipData.nodeId = retNodeId2;
                        this._skipData.nodeInfo = retNodeInfo;
                        this._skipData.time = time2;
                        this._skipData.isStabilized = true;
                        this._lastTime = time2;
                        this._skipData.freq_count = freq_count3;
                        this._skipData.most_jump = mostJump;
                        if (mode3 != 1) {
                            if (mode3 == 2) {
                                this._skipData.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                            } else if (mode3 == 3) {
                                this._skipData.mode = ICConstant.ICSkipMode.ICSkipModeCount;
                            }
                        } else {
                            this._skipData.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                        }
                        // durations holds pairs of (duration, skip count)
                        List<ICSkipFreqData> freqs = new ArrayList<>();
                        // The loop reads index i + 1, so an odd-length list throws on its last
                        // element.
                        for (int i = 0; i < durations.size(); i += 2) {
                            ICSkipFreqData data4 = new ICSkipFreqData();
                            data4.duration = ((Integer) durations.get(i)).intValue();
                            data4.skip_count = ((Integer) durations.get(i + 1)).intValue();
                            freqs.add(data4);
                        }
                        this._skipData.freqs = freqs;
                        this._skipData.avg_freq = avg_freq2;
                        this._skipData.fastest_freq = fastest_freq2;
                        this._skipData.elapsed_time = realTime2;
                        this._skipData.actual_time = runTime;
                        this._skipData.skip_count = skip_count3;
                        this._skipData.setting = param3;
                        this._skipData.calories_burned = calcCalories((long) realTime2, this.self.userInfo.weight);
                        this._skipData.fat_burn_efficiency = calcFatBurned((long) realTime2, this._skipData.calories_burned);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, this._skipData.clone());
                        this._skipData = null;
                        writeResp(225, 248, retNodeId2, 3);
                    } else if (retOpCode == 248) {
                        int mode4 = ((Integer) ret.get("mode")).intValue();
                        int param4 = ((Integer) ret.get("param")).intValue();
                        int realTime3 = ((Integer) ret.get("count_time")).intValue();
                        int time3 = ((Integer) ret.get("time")).intValue();
                        int runTime2 = ((Integer) ret.get("realTime")).intValue();
                        int skip_count4 = ((Integer) ret.get("count")).intValue();
                        int avg_freq3 = ((Integer) ret.get("avg")).intValue();
                        int fastest_freq3 = ((Integer) ret.get("fast")).intValue();
                        int freq_count4 = ((Integer) ret.get("freq_count")).intValue();
                        int mostJump2 = ((Integer) ret.get("mostJump")).intValue();
                        int mostJumpTime2 = ((Integer) ret.get("mostJumpTime")).intValue();
                        List durations2 = (List) ret.get("durations");
                        ICSkipData skipData = new ICSkipData();
                        if (retNodeId == 0) {
                            retNodeId = retNodeId2;
                        }
                        skipData.nodeId = retNodeId2;
                        skipData.nodeInfo = retNodeInfo;
                        skipData.time = time3;
                        skipData.isStabilized = true;
                        skipData.freq_count = freq_count4;
                        skipData.most_jump = mostJump2;
                        if (mode4 != 1) {
                            if (mode4 == 2) {
                                skipData.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                            } else if (mode4 == 3) {
                                skipData.mode = ICConstant.ICSkipMode.ICSkipModeCount;
                            }
                        } else {
                            skipData.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                        }
                        List<ICSkipFreqData> freqs2 = new ArrayList<>();
                        for (int i2 = 0; i2 < durations2.size(); i2 += 2) {
                            ICSkipFreqData data5 = new ICSkipFreqData();
                            data5.duration = ((Integer) durations2.get(i2)).intValue();
                            data5.skip_count = ((Integer) durations2.get(i2 + 1)).intValue();
                            freqs2.add(data5);
                        }
                        skipData.freqs = freqs2;
                        skipData.avg_freq = avg_freq3;
                        skipData.fastest_freq = fastest_freq3;
                        skipData.elapsed_time = realTime3;
                        skipData.actual_time = runTime2;
                        skipData.skip_count = skip_count4;
                        skipData.setting = param4;
                        skipData.calories_burned = calcCalories((long) realTime3, this.self.userInfo.weight);
                        skipData.fat_burn_efficiency = calcFatBurned((long) realTime3, skipData.calories_burned);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, skipData.clone());
                        writeResp(225, retOpCode, retNodeId2, 3);
                    }
                }
            }
            // The warning is reached only when no records were decoded. A non-empty result always
            // returns before it.
            if (rets.size() == 0) {
                ICLoggerHandler.logWarn(this.self.device.macAddr, "decode failed");
                return;
            }
            return;
        }
        ICLoggerHandler.logError(this.self.device.macAddr, "decode failed: status = %s", info.status);
    }

    /**
     * This combines the sub type with 96 for connected devices and with 224 for broadcast devices,
     * using a bitwise OR.
     */
    private int getDeviceType() {
        if (this.self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            return this.self.scanInfo.deviceSubType | 96;
        }
        return this.self.scanInfo.deviceSubType | 224;
    }

    public void onBleStateChange(ICConstant.ICBleState state) {
        postWorkerOver();
    }

    /**
     * Any state other than connected is treated as the end of the link. It cancels the timer, ends
     * the worker, and reports a disconnect.
     */
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception exception) {
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
            return;
        }
        ICTimer iCTimer = this._delayTimer;
        if (iCTimer != null) {
            iCTimer.stop();
            this._delayTimer = null;
        }
        this._bStabilized = false;
        postWorkerOver();
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
    }

    public void onDiscoverServices(List<String> services, Exception exception) {
        // A failed discovery cancels the connection, and onConnectState then finishes the cleanup.
        if (exception != null || services == null) {
            cancelConnect();
        } else {
            discoverCharacteristics(SERVICE_UUID);
        }
    }

    public void onDiscoverCharacteristics(String serviceUUID, List<ICBleCharacteristicModel> characteristics, Exception exception) {
        if (exception != null) {
            cancelConnect();
            return;
        }
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            // This loop only looks for a matching characteristic. Its result is not used, so setup
            // continues whether or not it finds one.
            Iterator<ICBleCharacteristicModel> it = characteristics.iterator();
            while (true) {
                if (it.hasNext()) {
                    ICBleCharacteristicModel c = it.next();
                    if (c.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID) && (c.property.intValue() & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                        break;
                    }
                } else {
                    break;
                }
            }
            // Notifications are enabled before the time sync, so the device's replies are not
            // missed. The short sleep blocks the calling thread to give the descriptor write time
            // to settle.
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            updateTime();
            // Setting commands are accepted only after this flag is set, and onSettingCmdEvent
            // rejects them before that.
            this._isConnected = true;
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    public void onUpdateNotificationState(String SUUID, ICBleCharacteristicModel characteristic, Exception exception) {
        super.onUpdateNotificationState(SUUID, characteristic, exception);
    }

    public void onUploadData(byte[] data, String SUUID, ICBleCharacteristicModel characteristic, Exception exception) {
        if (SUUID.equalsIgnoreCase(SERVICE_UUID)) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("nodeId", Integer.valueOf(this.nodeId));
            handlePacketData(this._protocolHandler.addData(data, params), characteristic.characteristic);
        }
    }

    public void onSettingCmdEvent(Integer settingId, ICSettingPublishEvent.ICSettingPublishCode event, Object data) {
        if (!this._isConnected) {
            postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        } else if (event == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo) {
            this.self.push_type = 1;
            this.self.userInfo = ((ICUserInfo) data).clone();
        }
        // Broadcast devices have no write path. Every command, including set user info after it
        // has been stored, is reported as not supported.
        if (this.self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        } else if (event == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipMode) {
            Map<String, Object> params = (Map) data;
            int m = ((Integer) params.get("type")).intValue();
            if (m == 0) {
                ICConstant.ICSkipMode mode = (ICConstant.ICSkipMode) params.get("mode");
                int settingParam = ((Integer) params.get("setting")).intValue();
                // This relies on the ICSkipMode ordinal order. Device mode codes are the ordinal
                // plus 1, matching the 1, 2 and 3 decoding above.
                updateInfo(mode.ordinal() + 1, settingParam);
            } else {
                ICSkipParam skipParam = (ICSkipParam) params.get("ext");
                if (skipParam != null) {
                    updateInfo(skipParam.mode.ordinal() + 1, skipParam.param);
                } else {
                    postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    return;
                }
            }
            postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (event == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipStop) {
            stopSkip(((Integer) ((Map) data).get("type")).intValue());
            postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (event == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeQueryNode) {
            queryNode();
            postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (event == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeStName) {
            String name = (String) ((Map) data).get("name");
            // Renaming targets this worker's own node, so the source and destination are both
            // nodeId.
            int selfNodeId = this.nodeId;
            changeName(name, selfNodeId, selfNodeId);
            postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (event == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeBindDevice) {
            Map<String, Object> params2 = (Map) data;
            bindDevice(this.nodeId, ((Integer) params2.get("dstId")).intValue(), ((Integer) params2.get("st_no")).intValue());
            postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            this.self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    public void onWriteResult(String SUUID, ICBleCharacteristicModel characteristic, Exception exception) {
        writeNext();
    }

    /**
     * Broadcast workers only stop scanning. Connected workers turn notify off first and wait
     * briefly so the write can go out before the base class disconnects.
     */
    public void stop() {
        if (this.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.bStop = true;
            stopScan();
            postWorkerOver();
            return;
        }
        if (this.state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
        }
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.stop();
    }
}
