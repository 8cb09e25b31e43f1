/*
 * Drives one jump-rope station over BLE, either by connecting to it or, for broadcast-type
 * devices, by scanning. After a connection it discovers SERVICE_UUID, enables notifications, sends
 * the current time and reports the worker as connected. Incoming notifications pass through an
 * ICBleProtocol handler, and handlePacketData turns each decoded record into live, final or
 * history ICSkipData uploads, node connect or disconnect events, or battery reports, and
 * acknowledges results with writeResp. Setting commands from onSettingCmdEvent are encoded by the
 * same handler and written straight to the write characteristic. A separate queue in addWriteDatas
 * and writeNext sends multi-packet writes one at a time, and onWriteResult advances it.
 */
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
    /**
     * Cleared on every disconnect in onConnectState.
     */
    boolean _bStabilized;
    /**
     * Starts at -1 in initWorker; battery levels from packets go into ICSkipData or battery
     * events, not into this field.
     */
    int _battery;
    private ICTimer _delayTimer;
    private ICDeviceInfo _deviceInfo;
    /**
     * Device-information characteristics gathered in initWorker, with a read cursor in
     * _deviceInfoUUIDsReadIndex that starts at 0.
     */
    private ArrayList<String> _deviceInfoUUIDs;
    private int _deviceInfoUUIDsReadIndex;
    boolean _isCall;
    boolean _isConnected;
    private boolean _isWriting;
    private ICBleProtocol _protocolHandler;
    /**
     * Shared accumulator for the current session: live packets (opcode 245) update it in place,
     * and final packets (246, 249) upload it and then set it back to null so the next session
     * starts from a new object.
     */
    ICSkipData _skipData;
    /**
     * Outgoing queue of write objects; only the head object is being sent, one packet at a time,
     * and it is removed once all its packets are written.
     */
    private ArrayList<ICBaseWorker.ICBleWriteDataObject> _writeDatas;
    /**
     * Index of the packet being written within the head object's datas list.
     */
    private Integer _writeIndex;
    /**
     * Holds the device-supplied time of the last final record (opcodes 246 and 249).
     */
    private int _lastTime = 0;
    private int _lastUploadTime = 0;
    private boolean isShouba = false;
    /**
     * Own node number, parsed from the broadcast name in initWorker; it fills the nodeId of
     * updateTime and the srcId of changeName and bindDevice, and is passed to the protocol handler
     * with each notification.
     */
    private int nodeId = 0;

    public void initWorker() {
        this._isConnected = false;
        // True only when the broadcast name equals "tmts", ignoring case.
        this.isShouba = this.scanInfo.broadcastName.equalsIgnoreCase("tmts");
        this._deviceInfoUUIDs = new ArrayList<>();
        this._deviceInfoUUIDs.add(CHARACTERISTICS_MAC_UUID);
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
        // Takes the text after the first underscore of the broadcast name and parses it as
        // hexadecimal, so a name such as "name_1A" gives 26; a name without an underscore throws
        // ArrayIndexOutOfBoundsException and a non-hex part throws NumberFormatException, which
        // ends initWorker before the protocol handler is created.
        this.nodeId = Integer.parseInt(this.self.scanInfo.broadcastName.split("_")[1], 16);
        this._battery = -1;
        this._protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeSt);
        // Broadcast devices are never connected: the worker is marked connected at once, reports
        // Connected and listens by scanning, so connect() is reached only for other communication
        // types.
        if (this.self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this._isConnected = true;
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
            return;
        }
        connect();
    }

    public void dealloc() {
        // Stops and drops the delay timer before the base class releases its resources, so no
        // timer callback runs against a torn-down worker.
        if (this._delayTimer != null) {
            this._delayTimer.stop();
            this._delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Wraps a packet list in a write object with event id 0 and hands it to the queue.
     */
    private void addWriteDatasNoEventId(List<byte[]> data) {
        ICBaseWorker.ICBleWriteDataObject obj = new ICBaseWorker.ICBleWriteDataObject();
        obj.eventId = 0;
        obj.datas = data;
        addWriteDatas(obj);
    }

    /**
     * Appends to the queue and starts sending only when nothing is in flight and the queue was
     * empty; otherwise the packet waits until writeNext reaches it. An empty or null object is
     * logged and dropped, which also keeps get(0) below from seeing an empty list.
     */
    private void addWriteDatas(ICBaseWorker.ICBleWriteDataObject data) {
        if (data == null || data.datas.size() == 0) {
            ICLoggerHandler.logWarn(this.device.macAddr, "write data is empty");
            return;
        }
        Integer oldCount = this._writeDatas.size();
        this._writeDatas.add(data);
        if (!this._isWriting && oldCount == 0) {
            this._writeIndex = 0;
            List<byte[]> curDatas = this._writeDatas.get(0).datas;
            this._isWriting = true;
            writeData(curDatas.get(this._writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Called after each write result: steps to the next packet of the head object, and once past
     * its last packet removes the head and starts the following object at index 0. With an empty
     * queue it only resets the index and the writing flag.
     */
    private void writeNext() {
        if (this._writeDatas.size() == 0) {
            this._writeIndex = 0;
            this._isWriting = false;
            return;
        }
        this._writeIndex++;
        this._isWriting = false;
        List<byte[]> curDatas = this._writeDatas.get(0).datas;
        // Example: a head with 2 packets and index 1 moves to index 2, which is past the end, so
        // the head is removed and packet 0 of the next object, if any, is written.
        if (this._writeIndex >= curDatas.size()) {
            this._writeIndex = 0;
            this._writeDatas.remove(0);
            if (this._writeDatas.size() != 0) {
                curDatas = this._writeDatas.get(0).datas;
            } else {
                curDatas = null;
            }
        }
        if (curDatas != null) {
            this._isWriting = true;
            writeData(curDatas.get(this._writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Returns 0 for under one second or a non-positive weight. The weight is cut to whole units
     * and the sum uses long integer division: 300 s at 60.7 gives 60*12=720,
     * 1000*720*300=216,000,000, /3600=60000, /1000=60. At 7 s the same weight gives
     * 5,040,000/3600=1400, /1000=1, so the fraction is gone before ICCommon.ceil sees it.
     */
    private double calcCalories(long second, double weight) {
        if (second < 1 || weight <= 0.0d) {
            return 0;
        }
        return ICCommon.ceil((1000 * ((long) weight * 12) * second) / 3600 / 1000);
    }

    /**
     * Scales calories per second to an hourly figure in double arithmetic, so 60 calories over 300
     * s gives 0.2*3600=720; returns 0 for under one second or non-positive calories.
     */
    private double calcFatBurned(long second, double calories) {
        if (second < 1 || calories <= 0.0d) {
            return 0;
        }
        return ICCommon.ceil((calories / second) * 3600.0d);
    }

    /**
     * Acknowledges a received record: cmd, opcode, node id and status are encoded under command
     * 161 and every resulting packet is written without response, outside the queue.
     */
    void writeResp(int cmd, int retOpCode, int retNodeId, int status) {
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", cmd);
        params.put("opcode", retOpCode);
        params.put("nodeId", retNodeId);
        params.put("success", status);
        for (byte[] data : this._protocolHandler.encodeData(params, 161)) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Encodes the stop request under command 194 with a fixed device_type of 96, unlike the other
     * commands, which take getDeviceType(), and writes it without response.
     */
    void stopSkip(int type) {
        Map<String, Object> params = new HashMap<>();
        params.put("device_type", 96);
        params.put("type", type);
        for (byte[] data : this._protocolHandler.encodeData(params, 194)) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Encodes a node query under command 225 with type 1; answers come back as opcode 255 records
     * listing nodes.
     */
    void queryNode() {
        Map<String, Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("type", 1);
        for (byte[] data : this._protocolHandler.encodeData(params, 225)) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Encodes the new name with source and destination ids under command 196; onSettingCmdEvent
     * passes this worker's own nodeId for both.
     */
    void changeName(String name, int srcId, int dstId) {
        Map<String, Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("name", name);
        params.put("dstId", dstId);
        params.put("srcId", srcId);
        for (byte[] data : this._protocolHandler.encodeData(params, 196)) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Encodes a bind request under command 197 with source id, destination id and st_no.
     */
    void bindDevice(int srcId, int dstId, int stNo) {
        Map<String, Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("srcId", srcId);
        params.put("dstId", dstId);
        params.put("st_no", stNo);
        for (byte[] data : this._protocolHandler.encodeData(params, 197)) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void updateTime() {
        // The cast truncates the timestamp to its low 32 bits.
        int timestamp = (int) ICCommon.getTimestamp();
        Map<String, Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("time", timestamp);
        params.put("nodeId", this.nodeId);
        // Sent once per connection from onDiscoverCharacteristics, with this worker's nodeId,
        // under command 193.
        for (byte[] data : this._protocolHandler.encodeData(params, 193)) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Encodes mode and param under command 192 with the current timestamp, cut to 32 bits as in
     * updateTime, and a fixed send_interval of 10.
     */
    void updateInfo(int mode, int param) {
        int timestamp = (int) ICCommon.getTimestamp();
        Map<String, Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("time", timestamp);
        params.put("send_interval", 10);
        params.put("mode", mode);
        params.put("param", param);
        for (byte[] data : this._protocolHandler.encodeData(params, 192)) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Decodes a complete packet into zero or more records and dispatches on each record's opcode.
     * Every record must carry Integer cmd, opcode, nodeId and nodeInfo values, and each branch
     * reads further keys the same way; a missing key throws NullPointerException on unboxing and
     * stops the remaining records. Any status other than Perfect is only logged as an error.
     */
    void handlePacketData(ICBleProtocolPacketData info, String characteristicUUID) {
        if (info.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            int firstNodeId = 0;
            List<Map<String, Object>> rets = this._protocolHandler.decodeData(info.data, 0);
            for (Map<String, Object> ret : rets) {
                ICLoggerHandler.logInfo(this.self.device.macAddr, "decode data:%s", ICCommon.convertDictToString(ret));
                int cmd = (Integer) ret.get("cmd");
                int retOpCode = (Integer) ret.get("opcode");
                int retNodeId = (Integer) ret.get("nodeId");
                int retNodeInfo = (Integer) ret.get("nodeInfo");
                // Opcode 245 is a live update: it fills the shared _skipData with isStabilized
                // false, a local timestamp and zeroed average and fastest frequencies, then
                // uploads it without clearing it.
                if (retOpCode == 245) {
                    int mode = (Integer) ret.get("mode");
                    int param = (Integer) ret.get("param");
                    int elapsed_time = (Integer) ret.get("count_time");
                    int skip_count = (Integer) ret.get("count");
                    int freq_count = (Integer) ret.get("freq_count");
                    int battery = (Integer) ret.get("battery");
                    // A newly created accumulator gets skip_count -1; this happens even when the
                    // record is then skipped because its mode is 0.
                    if (this._skipData == null) {
                        this._skipData = new ICSkipData();
                        this._skipData.skip_count = -1;
                    }
                    ICConstant.ICSkipMode skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                    // Mode 0 records are skipped with continue and nothing is posted. Mode 1 is
                    // freedom, 2 timing and 3 count; any other non-zero mode keeps the freedom
                    // default and is still posted.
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
                        this._skipData.nodeId = retNodeId;
                        this._skipData.battery = battery;
                        this._skipData.nodeInfo = retNodeInfo;
                        this._skipData.mode = skipMode;
                        this._skipData.time = (int) ICCommon.getTimestamp();
                        this._skipData.elapsed_time = elapsed_time;
                        this._skipData.skip_count = skip_count;
                        this._skipData.setting = param;
                        this._skipData.freq_count = freq_count;
                        this._skipData.actual_time = elapsed_time;
                        this._skipData.avg_freq = 0;
                        this._skipData.fastest_freq = 0;
                        this._skipData.calories_burned = calcCalories(elapsed_time, this.self.userInfo.weight);
                        this._skipData.fat_burn_efficiency = calcFatBurned(elapsed_time, this._skipData.calories_burned);
                        this._skipData.isStabilized = false;
                        // Posts _skipData.clone() rather than the shared object, which later
                        // packets keep updating.
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, this._skipData.clone());
                    } else {
                        continue;
                    }
                } else if (retOpCode == 246) {
                    int mode = (Integer) ret.get("mode");
                    int param = (Integer) ret.get("param");
                    int elapsed_time = (Integer) ret.get("count_time");
                    int time = (Integer) ret.get("time");
                    int skip_count = (Integer) ret.get("count");
                    int avg_freq = (Integer) ret.get("avg");
                    int fastest_freq = (Integer) ret.get("fast");
                    int freq_count = (Integer) ret.get("freq_count");
                    if (this._skipData == null) {
                        this._skipData = new ICSkipData();
                    }
                    if (firstNodeId == 0) {
                        firstNodeId = retNodeId;
                    }
                    this._skipData.nodeId = retNodeId;
                    this._skipData.nodeInfo = retNodeInfo;
                    this._skipData.time = time;
                    this._skipData.isStabilized = true;
                    this._lastTime = time;
                    this._skipData.freq_count = freq_count;
                    this._skipData.most_jump = 0;
                    // Only modes 1 to 3 set the mode here; any other value leaves whatever mode
                    // the accumulator already held, or the ICSkipData default if it was just
                    // created.
                    if (mode != 1) {
                        if (mode == 2) {
                            this._skipData.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                        } else if (mode == 3) {
                            this._skipData.mode = ICConstant.ICSkipMode.ICSkipModeCount;
                        }
                    } else {
                        this._skipData.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                    }
                    this._skipData.freqs = null;
                    this._skipData.avg_freq = avg_freq;
                    this._skipData.fastest_freq = fastest_freq;
                    this._skipData.elapsed_time = elapsed_time;
                    this._skipData.actual_time = elapsed_time;
                    this._skipData.skip_count = skip_count;
                    this._skipData.setting = param;
                    this._skipData.calories_burned = calcCalories(elapsed_time, this.self.userInfo.weight);
                    this._skipData.fat_burn_efficiency = calcFatBurned(elapsed_time, this._skipData.calories_burned);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, this._skipData.clone());
                    this._skipData = null;
                    // Acknowledges under command 225, echoing opcode 246 and the sender's node id.
                    writeResp(225, 246, retNodeId, 1);
                } else if (retOpCode == 255) {
                    // Opcode 255 answers a node query: each node map in "nodes" is posted on its
                    // own as a Connected event.
                    for (Map node : (List<Map>) ret.get("nodes")) {
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, node);
                    }
                } else if (retOpCode == 244) {
                    // Opcodes 244 and 241 report a single node leaving or joining, posted as
                    // Disconnected or Connected with only its node id.
                    Map<String, Object> data = new HashMap<>();
                    data.put("nodeId", retNodeId);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, data);
                } else if (retOpCode == 241) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("nodeId", retNodeId);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, data);
                } else if (retOpCode == 247) {
                    // Battery reports are posted as a plain map tagged with type 65311 rather than
                    // as ICSkipData, and do not touch _skipData or _battery.
                    int battery = (Integer) ret.get("battery");
                    Map<String, Object> data = new HashMap<>();
                    data.put("type", 65311);
                    data.put("nodeId", retNodeId);
                    data.put("battery", battery);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data);
                } else {
                    // Opcode 249 is a final result with per-interval data; it updates the shared
                    // _skipData like 246 but also fills freqs, most_jump and actual_time from
                    // realTime, then clears _skipData.
                    if (retOpCode == 249) {
                        int mode = (Integer) ret.get("mode");
                        int param = (Integer) ret.get("param");
                        int elapsed_time = (Integer) ret.get("count_time");
                        int time = (Integer) ret.get("time");
                        int runTime = (Integer) ret.get("realTime");
                        int skip_count = (Integer) ret.get("count");
                        int avg_freq = (Integer) ret.get("avg");
                        int fastest_freq = (Integer) ret.get("fast");
                        int freq_count = (Integer) ret.get("freq_count");
                        int mostJump = (Integer) ret.get("mostJump");
                        int mostJumpTime = (Integer) ret.get("mostJumpTime");
                        List durations = (List) ret.get("durations");
                        if (this._skipData == null) {
                            this._skipData = new ICSkipData();
                        }
                        if (firstNodeId == 0) {
                            firstNodeId = retNodeId;
                        }
                        this._skipData.nodeId = retNodeId;
                        this._skipData.nodeInfo = retNodeInfo;
                        this._skipData.time = time;
                        this._skipData.isStabilized = true;
                        this._lastTime = time;
                        this._skipData.freq_count = freq_count;
                        this._skipData.most_jump = mostJump;
                        if (mode != 1) {
                            if (mode == 2) {
                                this._skipData.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                            } else if (mode == 3) {
                                this._skipData.mode = ICConstant.ICSkipMode.ICSkipModeCount;
                            }
                        } else {
                            this._skipData.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                        }
                        // durations holds pairs of (duration, skip count)
                        List<ICSkipFreqData> freqs = new ArrayList<>();
                        // Steps two entries at a time, so [30, 85, 30, 90] gives two entries, (30,
                        // 85) and (30, 90); an odd-length list makes get(i + 1) throw
                        // IndexOutOfBoundsException on the last pair.
                        for (int i = 0; i < durations.size(); i += 2) {
                            ICSkipFreqData freqData = new ICSkipFreqData();
                            freqData.duration = (Integer) durations.get(i);
                            freqData.skip_count = (Integer) durations.get(i + 1);
                            freqs.add(freqData);
                        }
                        this._skipData.freqs = freqs;
                        this._skipData.avg_freq = avg_freq;
                        this._skipData.fastest_freq = fastest_freq;
                        this._skipData.elapsed_time = elapsed_time;
                        this._skipData.actual_time = runTime;
                        this._skipData.skip_count = skip_count;
                        this._skipData.setting = param;
                        this._skipData.calories_burned = calcCalories(elapsed_time, this.self.userInfo.weight);
                        this._skipData.fat_burn_efficiency = calcFatBurned(elapsed_time, this._skipData.calories_burned);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, this._skipData.clone());
                        this._skipData = null;
                        // Acknowledges with opcode 248 and status 3, not with the received opcode
                        // 249.
                        writeResp(225, 248, retNodeId, 3);
                    } else if (retOpCode == 248) {
                        int mode = (Integer) ret.get("mode");
                        int param = (Integer) ret.get("param");
                        int elapsed_time = (Integer) ret.get("count_time");
                        int time = (Integer) ret.get("time");
                        int runTime = (Integer) ret.get("realTime");
                        int skip_count = (Integer) ret.get("count");
                        int avg_freq = (Integer) ret.get("avg");
                        int fastest_freq = (Integer) ret.get("fast");
                        int freq_count = (Integer) ret.get("freq_count");
                        int mostJump = (Integer) ret.get("mostJump");
                        int mostJumpTime = (Integer) ret.get("mostJumpTime");
                        List durations = (List) ret.get("durations");
                        ICSkipData skipData = new ICSkipData();
                        if (firstNodeId == 0) {
                            firstNodeId = retNodeId;
                        }
                        skipData.nodeId = retNodeId;
                        skipData.nodeInfo = retNodeInfo;
                        skipData.time = time;
                        skipData.isStabilized = true;
                        skipData.freq_count = freq_count;
                        skipData.most_jump = mostJump;
                        // Because skipData is new here, modes other than 1 to 3 leave the
                        // ICSkipData default mode.
                        if (mode != 1) {
                            if (mode == 2) {
                                skipData.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                            } else if (mode == 3) {
                                skipData.mode = ICConstant.ICSkipMode.ICSkipModeCount;
                            }
                        } else {
                            skipData.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                        }
                        List<ICSkipFreqData> freqs = new ArrayList<>();
                        for (int i = 0; i < durations.size(); i += 2) {
                            ICSkipFreqData freqData = new ICSkipFreqData();
                            freqData.duration = (Integer) durations.get(i);
                            freqData.skip_count = (Integer) durations.get(i + 1);
                            freqs.add(freqData);
                        }
                        skipData.freqs = freqs;
                        skipData.avg_freq = avg_freq;
                        skipData.fastest_freq = fastest_freq;
                        skipData.elapsed_time = elapsed_time;
                        skipData.actual_time = runTime;
                        skipData.skip_count = skip_count;
                        skipData.setting = param;
                        skipData.calories_burned = calcCalories(elapsed_time, this.self.userInfo.weight);
                        skipData.fat_burn_efficiency = calcFatBurned(elapsed_time, skipData.calories_burned);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, skipData.clone());
                        // Echoes opcode 248 with status 3 as the acknowledgement.
                        writeResp(225, retOpCode, retNodeId, 3);
                    }
                }
            }
            // A perfect packet that decodes to no records is logged as a warning; either way the
            // method returns here, skipping the status error log below.
            if (rets.size() == 0) {
                ICLoggerHandler.logWarn(this.self.device.macAddr, "decode failed");
                return;
            }
            return;
        }
        ICLoggerHandler.logError(this.self.device.macAddr, "decode failed: status = %s", info.status);
    }

    /**
     * Connected devices OR the sub-type with 96 and all other communication types with 224, so
     * sub-type 1 gives 97 or 225.
     */
    private int getDeviceType() {
        if (this.self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            return this.self.scanInfo.deviceSubType | 96;
        }
        return this.self.scanInfo.deviceSubType | 224;
    }

    public void onBleStateChange(ICConstant.ICBleState state) {
        // Any Bluetooth adapter state change ends the worker.
        postWorkerOver();
    }

    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception exception) {
        // On connect, only service discovery starts; the worker counts as connected after
        // onDiscoverCharacteristics.
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
            return;
        }
        // Any state other than connected is treated as a disconnect: the delay timer is stopped,
        // the worker is ended, and then a Disconnected event is posted.
        if (this._delayTimer != null) {
            this._delayTimer.stop();
            this._delayTimer = null;
        }
        this._bStabilized = false;
        postWorkerOver();
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
    }

    public void onDiscoverServices(List<String> services, Exception exception) {
        // A discovery error or a null service list drops the connection; otherwise only the
        // characteristics of SERVICE_UUID are requested.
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
        // Callbacks for other services are ignored, so the worker becomes connected only through
        // SERVICE_UUID.
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            for (ICBleCharacteristicModel c : characteristics) {
                if (c.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID) && (c.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                    break;
                }
            }
            // Notifications must be on before updateTime, because replies arrive on the notify
            // characteristic; the 100 ms sleep blocks the calling thread between the two steps.
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            updateTime();
            this._isConnected = true;
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    public void onUpdateNotificationState(String serviceUUID, ICBleCharacteristicModel characteristic, Exception exception) {
        super.onUpdateNotificationState(serviceUUID, characteristic, exception);
    }

    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel characteristic, Exception exception) {
        // Only data from SERVICE_UUID is decoded. The handler buffers the bytes with this worker's
        // nodeId and returns packet data that handlePacketData decodes only when its status is
        // Perfect.
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("nodeId", this.nodeId);
            handlePacketData(this._protocolHandler.addData(data, params), characteristic.characteristic);
        }
    }

    public void onSettingCmdEvent(Integer settingId, ICSettingPublishEvent.ICSettingPublishCode event, Object data) {
        // Every setting fails while not connected; for broadcast devices _isConnected is set in
        // initWorker, so they get past this check.
        if (!this._isConnected) {
            postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        } else if (event == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo) {
            // Stores a clone of the user info for later calorie sums; the event still falls
            // through to the checks below, which match no branch, so it is answered with
            // FunctionIsNotSupport.
            this.self.push_type = 1;
            this.self.userInfo = ((ICUserInfo) data).clone();
        }
        // Broadcast devices cannot be written to, so every command is answered with
        // FunctionIsNotSupport.
        if (this.self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        } else if (event == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipMode) {
            Map<String, Object> params = (Map) data;
            int type = (Integer) params.get("type");
            // Type 0 reads mode and setting from the map; any other type reads an ICSkipParam from
            // "ext" and fails when it is absent. Either way the device mode is the enum ordinal
            // plus one, so ordinal 0 is sent as 1.
            if (type == 0) {
                ICConstant.ICSkipMode mode = (ICConstant.ICSkipMode) params.get("mode");
                int settingParam = (Integer) params.get("setting");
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
            // Success here means the command was written, not that the device confirmed it.
            postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (event == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipStop) {
            stopSkip((Integer) ((Map) data).get("type"));
            postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (event == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeQueryNode) {
            queryNode();
            postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (event == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeStName) {
            String name = (String) ((Map) data).get("name");
            changeName(name, this.nodeId, this.nodeId);
            postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (event == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeBindDevice) {
            Map<String, Object> params = (Map) data;
            bindDevice(this.nodeId, (Integer) params.get("dstId"), (Integer) params.get("st_no"));
            postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            this.self.postFeedBackSettingEvent(settingId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    public void onWriteResult(String serviceUUID, ICBleCharacteristicModel characteristic, Exception exception) {
        // Advances the queue whatever the result, including when exception is set.
        writeNext();
    }

    public void stop() {
        // Broadcast workers only stop scanning and end; connected workers first turn off
        // notifications and wait 150 ms on the calling thread before the base class stops.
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
