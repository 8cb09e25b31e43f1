package cn.galvilio.icdevicemanager.manager.worker.skip;

import android.os.Handler;
import android.os.HandlerThread;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 用于三合一的基础款的控制
 */
public class ICBaseSt3IN1SkipWorker extends ICBaseWorker {

    /**
     * Not final: onDiscoverCharacteristics reassigns it to match the device.
     */
    private String CHARACTERISTICS_WRITE_UUID = "0000FFF5-0000-1000-8000-00805F9B34FB";
    private String CHARACTERISTICS_NOTIFY_UUID = "0000FFF4-0000-1000-8000-00805F9B34FB";
    private static final String SERVICE_UUID = "0000FFC0-0000-1000-8000-00805F9B34FB";

    private static final String DEVINFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_HARDWAREVER_UUID = "00002a27-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MANFNAME_UUID = "00002a29-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MODEL_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";


    private ArrayList<String> _deviceInfoUUIDs;
    private int _deviceInfoUUIDsReadIndex;
    private ICDeviceInfo _deviceInfo;

    private int _nodeId;
    private boolean _read_userinfo_ing;
    private boolean _isConnected;
    /**
     * Pending BindHRDevice eventIds keyed by node id, resolved by opcode 0xCA replies.
     */
    private Map<Integer, Integer> _eventMaps;
    private boolean _isBaseSt;


    private ICBleProtocol _protocolHandler;

    boolean _bStabilized;

    ICSkipData _skipData;
    int _battery;


    // 写操作存储
    private boolean _isWriting;
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;

    private Handler workHandler;
    public HandlerThread workHandlerThread;
    private ICTimer _delayTimer;

    boolean _isCall;

    @Override
    public void initWorker() {
        // The device counts as a base station until discovery finds the FFF5 characteristic.
        _isBaseSt = true;
        _eventMaps = new HashMap<>();
        _isConnected = false;
        _read_userinfo_ing = false;
        _deviceInfoUUIDs = new ArrayList<>();
        _deviceInfoUUIDs.add(CHARACTERISTICS_MAC_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_MODEL_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_SOFTWAREVER_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_FIRMWAREVER_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_HARDWAREVER_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_MANFNAME_UUID);
        _deviceInfoUUIDsReadIndex = 0;
        _nodeId = this.scanInfo.nodeId;

        _deviceInfo = new ICDeviceInfo();

        _bStabilized = false;
        _isCall = false;

        _isWriting = false;
        _writeDatas = new ArrayList<>();
        _writeIndex = 0;

        _battery = -1;

        workHandlerThread = new HandlerThread("workThread3iN1W");
        workHandlerThread.start();

        workHandler = new Handler(workHandlerThread.getLooper());

        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeStHW);
        // connect runs last, so the callbacks find the queue, the thread and the protocol handler
        // already built.
        connect();
    }

    private int _lastTime = 0;
    private int _lastUploadTime = 0;
    private boolean isShouba = false;

    @Override
    public void dealloc() {
        try {
            // quitSafely lets messages that are already due run before the looper ends. Writes
            // posted after that are dropped.
            if (workHandlerThread != null)
                workHandlerThread.quitSafely();
        } catch (Exception e) {
            ICLoggerHandler.logError(device.macAddr, "dealloc work thread error, " + e.getMessage());
        }
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Needs the workHandler built in initWorker; calling this earlier throws NullPointerException.
     */
    public void runOnWorkThread(ICThreadManager.ICThreadTask task) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                task.onRun();
            }
        });
    }

    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject obj = new ICBleWriteDataObject();
        obj.eventId = 0;
        obj.datas = datas;

        addWriteDatas(obj);
    }

    /**
     * Queued writes: a group starts at once only when nothing is being written and the queue was
     * empty. Otherwise it waits for writeNext.
     */
    private void addWriteDatas(ICBleWriteDataObject obj) {
        if (obj == null || obj.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }
        Integer count = _writeDatas.size();
        _writeDatas.add(obj);
        if ((_isWriting == false) && count == 0) {
            _writeIndex = 0;
            List<byte[]> writeDatas = _writeDatas.get(0).datas;

            _isWriting = true;
            writeData(writeDatas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Driven by onWriteResult. It advances within the front group and drops the group once its
     * last packet has been sent. The next group then starts at index 0. With an empty queue it
     * only resets the state.
     */
    private void writeNext() {
        if (_writeDatas.size() == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        _writeIndex++;

        _isWriting = false;

        List<byte[]> writeDatas = _writeDatas.get(0).datas;
        if (_writeIndex >= writeDatas.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() != 0)
                writeDatas = _writeDatas.get(0).datas;
            else
                writeDatas = null;
        }

        if (writeDatas != null) {
            _isWriting = true;
            writeData(writeDatas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    private double calcCalories(long elapsed_time, double weight) {
        //kcal/h = 12 * weight(kg) * time(h)
        //kcal/s = 12000 * weight(kg) / 3600

        double calories_burned = 0;
        // The result stays 0 for under one second or for a weight that is not positive.
        if (elapsed_time >= 1 && weight > 0) {
            // Whole-number arithmetic. Weight is cut to whole kilograms and the product is divided
            // step by step, so the result is already a whole number of kcal before the ceil.
            // Example: 90 s at 60.7 kg gives 90 * (60 * 12) * 1000 / 3600 / 1000 = 18.
            calories_burned = (double) (elapsed_time * ((long) weight * 12) * 1000 / 3600 / 1000);
            calories_burned = ICCommon.ceil(calories_burned);
        }
        return calories_burned;
    }

    private double calcFatBurned(long elapsed_time, double _calories_burned) {
        double _fat_burn_efficiency = 0;
        if (elapsed_time >= 1 && _calories_burned > 0) {
            // Scales calories per second to calories per hour. Example: 18 kcal over 90 s gives 18
            // / 90 * 3600 = 720.
            _fat_burn_efficiency = _calories_burned / elapsed_time * 3600;
            _fat_burn_efficiency = ICCommon.ceil(_fat_burn_efficiency);
        }
        return _fat_burn_efficiency;
    }


    void writeResp(int nodeId, int success) {
        // Mirror of the incoming id mapping. Only when not a base station is node 1 sent as
        // 0xFFFF; every other id goes out unchanged.
        if (_isBaseSt || nodeId != 1) {
        } else {
            nodeId = 0xFFFF;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("nodeId", nodeId);
        map.put("success", success);

        List<byte[]> datas = _protocolHandler.encodeData(map, 0xA1);
        for (byte[] b : datas) {
            writeData(b, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void stopSkip(int type, int mode, int param, int match_mode) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("mode", mode);
        map.put("param", param);
        map.put("matchMode", match_mode);

        List<byte[]> datas = _protocolHandler.encodeData(map, 0xC2);
        for (byte[] b : datas) {
            writeData(b, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void queryNode() {
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", getDeviceType());
        map.put("type", 1);

        List<byte[]> datas = _protocolHandler.encodeData(map, 0xE1);
        for (byte[] b : datas) {
            writeData(b, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void readUserNickAndHead() {
        // Only one user info read runs at a time. The flag is cleared only in handleUserInfo.
        if (_read_userinfo_ing) {
            return;
        }
        _read_userinfo_ing = true;
        readData(SERVICE_UUID, CHARACTERISTICS_WRITE_UUID);
    }

    void changeName(String name, int oldId, int newId) {
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", getDeviceType());
        map.put("name", name);
        map.put("dstId", newId);
        map.put("srcId", oldId);

        List<byte[]> datas = _protocolHandler.encodeData(map, 0xC4);
        for (byte[] b : datas) {
            writeData(b, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void bindDevice(int srcId, int dstId, int st_no) {
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", getDeviceType());
        map.put("srcId", srcId);
        map.put("dstId", dstId);
        map.put("st_no", st_no);

        List<byte[]> datas = _protocolHandler.encodeData(map, 0xC5);
        for (byte[] b : datas) {
            writeData(b, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    // 更新时间
    void updateInfo(int mode, int param, int match_mode) {

        // time间隔
        int interval = 10;
        int time = (int) ICCommon.getTimestamp();

        Map<String, Object> map = new HashMap<>();
        map.put("device_type", getDeviceType());
        map.put("time", time);
        map.put("send_interval", interval);
        map.put("mode", mode);
        map.put("param", param);
        map.put("matchMode", match_mode);


        List<byte[]> datas = _protocolHandler.encodeData(map, 0xC0);
        for (byte[] b : datas) {
            writeData(b, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void bindHRDevice(int nodeId, String mac) {

        if (_isBaseSt || nodeId != 1)
            nodeId = nodeId;
        else
            nodeId = 0xFFFF;

        String[] array = mac.split(":");
        List<Integer> macValue = new ArrayList<>();
        List<Integer> retMacValue = new ArrayList<>();
        for (String a : array) {
            Integer i = Integer.parseInt(a, 16);
            macValue.add(i);
        }
        // The bytes go out in the reverse order of the text. Example: "01:02:03:04:05:06" is sent
        // as 6, 5, 4, 3, 2, 1. A part that is not hex makes parseInt throw NumberFormatException.
        for (int i=macValue.size()-1; i>=0; i--)
            retMacValue.add(macValue.get(i));

        Map<String, Object> map = new HashMap<>();
        map.put("nodeId", nodeId);
        map.put("macItems", retMacValue);

        List<byte[]> datas = _protocolHandler.encodeData(map, 0xCA);
        for (byte[] b : datas) {
            writeData(b, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }


    void changeNickName(int nodeId, String nickName, int headType, int iclass, int grade, int studentNo) {
        if (_isBaseSt || nodeId != 1)
            nodeId = nodeId;
        else
            nodeId = 0xFFFF;

        Map<String, Object> map = new HashMap<>();
        map.put("nodeId", nodeId);
        map.put("nickname", nickName);
        map.put("headType", headType);
        map.put("class", iclass);
        map.put("grade", grade);
        map.put("student_no", studentNo);

        List<byte[]> datas = _protocolHandler.encodeData(map, 0xC3);
        for (byte[] b : datas) {
            writeData(b, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void changeNodeIds(List<Integer> nodeIds) {
        Map<String, Object> map = new HashMap<>();
        map.put("nodeIds", nodeIds);

        List<byte[]> datas = _protocolHandler.encodeData(map, 0xC9);
        for (byte[] b : datas) {
            writeData(b, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void exitNetwork() {
        HashMap<String, Object> map = new HashMap<>();
        List<byte[]> datas = _protocolHandler.encodeData(map, 0xC8);
        for (byte[] b : datas) {
            writeData(b, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void setRootNodeId(int nodeId, int match_mode) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", 0xFF);
        map.put("nodeId", nodeId);
        map.put("matchMode", match_mode);

        List<byte[]> datas = _protocolHandler.encodeData(map, 0xC6);
        for (byte[] b : datas) {
            writeData(b, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
        // 发送启动
        try {
            // The two 0x02 stop commands follow the root node setting 100 ms apart. The sleeps
            // block the calling thread for about 200 ms per call, or 400 ms when both ids are set.
            // An interrupt skips the remaining sends.
            Thread.sleep(100);
            stopSkip(0x02, 1, 60, 0);
            Thread.sleep(100);
            stopSkip(0x02, 1, 60, 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    void setClientNodeId(int nodeId) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", 0xFE);
        map.put("nodeId", nodeId);
        map.put("matchMode", 0);

        List<byte[]> datas = _protocolHandler.encodeData(map, 0xC6);
        for (byte[] b : datas)
        {
            writeData(b, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Parses a user info reply read from the write characteristic. The reply is a little-endian
     * 2-byte length followed by records. Each record holds a 2-byte node id and a 1-byte length.
     * Then come a UTF-8 nickname of that length minus 8 bytes, head type, class and grade of one
     * byte each, and a 4-byte student number. Each parsed record is posted as a 0xF9 upload.
     */
    void handleUserInfo(byte[] data) {
        // Replies of three bytes or less are ignored. The read flag is cleared on every path that
        // reaches the parser, so a new read can be started.
        if (data.length <= 3) {
            _read_userinfo_ing = false;
            return;
        }
        _read_userinfo_ing = false;

        ICStreamBuffer stream = ICStreamBuffer.createWithData(data);
        stream.SetLittleEndian(true);
        int bytes = stream.ReadShort();
        // A length that is negative or longer than the rest of the reply drops the whole reply.
        if (bytes < 0 || bytes > stream.GetSize() - stream.GetPosition()) {
            return;
        }
        byte[] userInfodata = new byte[bytes];
        stream.Read(userInfodata, bytes);
        List<ICUserInfo> list = new ArrayList<>();
        ICStreamBuffer buffer = ICStreamBuffer.createWithData(userInfodata);
        buffer.SetLittleEndian(true);
        while (!buffer.isEOF() && (buffer.GetSize() - buffer.GetPosition()) > 1) {
            int nodeId = buffer.ReadShort();
            int len = buffer.ReadByte();
            if (len == 0) {
                break;
            }

            // In the non-base-station layout the device reports the local node as 0xFFFF or 0.
            // Both are shown to listeners as node 1. The outgoing writers send node 1 as 0xFFFF,
            // so ids round-trip.
            if (_isBaseSt || nodeId != 0xFFFF && nodeId != 0) {
            } else {
                nodeId = 0x0001;
            }

            len = len - 8;
            if (len <= 0) {
                break;
            }
            // The nickname plus its seven trailing bytes must all be present. A truncated record
            // ends parsing, and records already parsed are still posted.
            if (buffer.GetSize() - buffer.GetPosition() < len + 7) {
                break;
            }

            data = new byte[len];
            buffer.Read(data, len);
            String nickName = new String(data, 0, len, StandardCharsets.UTF_8);
            int headType = buffer.ReadByte();
            int iclass = buffer.ReadByte();
            int grade = buffer.ReadByte();
            int studentNo = buffer.ReadInt();

            ICUserInfo userInfo = new ICUserInfo();
            userInfo.headType = headType;
            userInfo.nickName = nickName;
            userInfo.nodeId = nodeId;
            userInfo.sclass = iclass;
            userInfo.grade = grade;
            userInfo.studentNo = studentNo;

            list.add(userInfo);
        }

        for (int i = 0; i < list.size(); i++) {
            ICUserInfo userInfo = list.get(i);
            Map<String, Object> dict = new HashMap<>();
            dict.put("type", 0xF9);
            dict.put("nodeId", userInfo.nodeId);
            dict.put("headType", userInfo.headType);
            dict.put("nickName", userInfo.nickName);
            dict.put("class", userInfo.sclass);
            dict.put("grade", userInfo.grade);
            dict.put("student_no", userInfo.studentNo);

            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, dict);
        }
    }

    void handlePacketData(ICBleProtocolPacketData data, String uuid) {
        // Only complete packets are decoded; any other status is logged and dropped.
        if (data.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String, Object>> list = _protocolHandler.decodeData(data.data, 0);
            int nodeId0 = 0;
            Iterator<Map<String, Object>> it = list.iterator();
            while (it.hasNext()) {
                Map<String, Object> dict = it.next();

                ICLoggerHandler.logInfo(self.device.macAddr, "decode data:%s", ICCommon.convertDictToString(dict));

                int cmd = (int) dict.get("cmd");

                int opcode = (int) dict.get("opcode");
                int nodeId = (int) dict.get("nodeId");
                int nodeInfo = (int) dict.get("nodeInfo");

                // The node 1 mapping is applied before any opcode branch reads nodeId.
                if (_isBaseSt || nodeId != 0xFFFF && nodeId != 0) {
                } else {
                    nodeId = 0x0001;
                }

                if (opcode == 0xF5) {
                    int mode = (int) dict.get("mode");
                    int param = (int) dict.get("param");
                    int used_time = (int) dict.get("count_time");
                    int skip_count = (int) dict.get("count");
                    int freq_count = (int) dict.get("freq_count");
                    int battery = (int) dict.get("battery");
                    int avg_freq = (int) dict.get("speed");
                    int hr = (int) dict.get("hr");

                    // The live-data record is reused across 0xF5 packets and is set aside only
                    // when a 0xF6 result arrives.
                    if (_skipData == null) {
                        _skipData = new ICSkipData();
                        _skipData.skip_count = -1;
                    }

                    ICConstant.ICSkipMode _mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                    switch (mode) {
                        case 1:
                            _mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                            break;
                        case 2:
                            _mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                            break;
                        case 3:
                            _mode = ICConstant.ICSkipMode.ICSkipModeCount;
                            break;
                        // Idle mode: continue moves on to the next decoded item, so nothing is
                        // posted for this one. Unknown modes fall back to freedom mode.
                        case 0: {
                            //  空闲模式，不计入
                            continue;
                        }
                        default:
                            break;
                    }


                    _skipData.nodeId = nodeId;
                    _skipData.battery = battery;
                    _skipData.nodeInfo = nodeInfo;

                    _skipData.mode = _mode;
                    _skipData.time = (int) ICCommon.getTimestamp();

                    _skipData.elapsed_time = used_time;
                    _skipData.skip_count = skip_count;
                    _skipData.setting = param;

                    _skipData.hr = hr;

                    _skipData.freq_count = freq_count;

                    _skipData.actual_time = used_time;
                    _skipData.avg_freq = avg_freq;
                    // 常规数据无最大值
                    _skipData.fastest_freq = 0;

                    _skipData.calories_burned = calcCalories(used_time, self.userInfo.weight);
                    _skipData.fat_burn_efficiency = calcFatBurned(used_time, _skipData.calories_burned);
                    _skipData.isStabilized = false;

                    // A clone is posted because _skipData is changed again by the next packet.
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());
                } else if (opcode == 0xF6) {
                    int mode = (int) dict.get("mode");
                    int param = (int) dict.get("param");
                    int used_time = (int) dict.get("count_time");
                    int timestamp = (int) dict.get("time");
                    int skip_count = (int) dict.get("count");
                    int avg_freq = (int) dict.get("avg");
                    int fastest_freq = (int) dict.get("fast");
                    int freq_count = (int) dict.get("freq_count");
                    int hr = (int) dict.get("hr");
                    String mac = (String) dict.get("mac");
                    if (mac != null && mac.length() == 12) {
                        mac = ICCommon.prettyMacAddr(mac);
                    }

                    if (_skipData == null)
                        _skipData = new ICSkipData();
                    if (nodeId0 == 0)
                        nodeId0 = nodeId;

                    _skipData.nodeId = nodeId;
                    _skipData.nodeInfo = nodeInfo;
                    _skipData.nodeMac = mac;
                    _skipData.time = timestamp;

                    _skipData.hr = hr;

                    _skipData.isStabilized = true;

                    _lastTime = timestamp;

                    _skipData.freq_count = freq_count;

                    _skipData.most_jump = 0;

                    // freedom mode
                    switch (mode) {
                        case 1: {
                            _skipData.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                        }
                        break;
                        // timing mode
                        case 2: {
                            _skipData.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                        }
                        break;
                        // count mode
                        case 3: {
                            _skipData.mode = ICConstant.ICSkipMode.ICSkipModeCount;
                        }
                        break;
                    }

                    _skipData.freqs = null;
                    _skipData.avg_freq = avg_freq;
                    _skipData.fastest_freq = fastest_freq;
                    _skipData.elapsed_time = used_time;
                    _skipData.actual_time = used_time;
                    _skipData.skip_count = skip_count;
                    _skipData.setting = param;

                    _skipData.calories_burned = calcCalories(used_time, self.userInfo.weight);
                    _skipData.fat_burn_efficiency = calcFatBurned(used_time, _skipData.calories_burned);

                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());
                    // Cleared after the result so the next session's live data starts from a new
                    // record.
                    _skipData = null;


                    // The result is acknowledged to the device unless the device is in
                    // ignoreDevices. A successful SetSkipMode removes it from that list, so
                    // acknowledgements resume.
                    if (ICConfigManager.shared().ignoreDevices == null || !ICConfigManager.shared().ignoreDevices.contains(this.device)) {
                        writeResp(nodeId, 1);
                    }

                } else if (opcode == 0xFF) {
                    // 节点列表信息
                    List<Map<String, Object>> nodeInfos = (List<Map<String, Object>>) dict.get("nodes");
                    Iterator<Map<String, Object>> ti = nodeInfos.iterator();
                    while (ti.hasNext()) {
                        Map<String, Object> nodeInfo1 = ti.next();
                        int n = (int) nodeInfo1.get("nodeId");

                        if (_isBaseSt || n != 0xFFFF && n != 0) {
                        } else {
                            n = 0x0001;
                        }
                        // The mapped id is written back into the decoded map, which is posted as
                        // is.
                        nodeInfo1.put("nodeId", n);

                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, nodeInfo1);


                    }
                } else if (opcode == 0xF4) {
                    int disconnectNodeId = nodeId;

                    if (_isBaseSt || disconnectNodeId != 0xFFFF && disconnectNodeId != 0) {
                    } else {
                        disconnectNodeId = 0x0001;
                    }
                    Map<String, Object> infoDic = new HashMap<>();
                    infoDic.put("nodeId", disconnectNodeId);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, infoDic);
                } else if (opcode == 0xFA) {
                    // 用户信息
                    List<Map<String, Object>> nodeInfos = (List<Map<String, Object>>) dict.get("nodeInfos");
                    Iterator<Map<String, Object>> ti = nodeInfos.iterator();
                    while (ti.hasNext()) {
                        Map<String, Object> tdict = ti.next();
                        String nickName = (String) tdict.get("nickname");
                        int headType = (int) tdict.get("headType");
                        int iclass = (int) tdict.get("class");
                        int grade = (int) tdict.get("grade");
                        int studentNo = (int) tdict.get("student_no");
                        int nodeId2 = (int) tdict.get("nodeId");

                        Map<String, Object> dict1 = new HashMap<String, Object>();
                        dict1.put("type", 0xF9);
                        dict1.put("nodeId", nodeId2);
                        dict1.put("headType", headType);
                        dict1.put("nickName", nickName);
                        dict1.put("class", iclass);
                        dict1.put("grade", grade);
                        dict1.put("student_no", studentNo);

                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, dict1);
                    }

                } else if (opcode == 0xF9) {
                    String nickName = (String) dict.get("nickname");
                    int headType = (int) dict.get("headType");
                    int iclass = (int) dict.get("class");
                    int grade = (int) dict.get("grade");
                    int studentNo = (int) dict.get("student_no");
                    int nodeId1 = nodeId;


                    Map<String, Object> dict1 = new HashMap<String, Object>();
                    dict1.put("type", 0xF9);
                    dict1.put("nodeId", nodeId1);
                    dict1.put("headType", headType);
                    dict1.put("nickName", nickName);
                    dict1.put("class", iclass);
                    dict1.put("grade", grade);
                    dict1.put("student_no", studentNo);

                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, dict1);
                } else if (opcode == 0xF1) {
                    // 设备加入通知
                    Map<String, Object> dict1 = new HashMap<String, Object>();
                    dict1.put("nodeId", nodeId);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, dict1);
                } else if (opcode == 0xF7) {
                    int battery2 = (int) dict.get("battery");

                    Map<String, Object> dict2 = new HashMap<String, Object>();
                    dict2.put("type", 0XFF6F);
                    dict2.put("nodeId", nodeId);
                    dict2.put("battery", battery2);

                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, dict2);
                } else if (opcode == 0xCA) {
                    int state = (int) dict.get("state");
                    // A 0xCA reply is only reported when a bind request for the same node is
                    // pending. Replies with no pending entry are dropped. The entry is removed so
                    // each request gets exactly one feedback.
                    if (!_eventMaps.containsKey(nodeId)) {
                        continue;
                    }
                    int eventId_ = _eventMaps.get(nodeId);
                    _eventMaps.remove(nodeId);

                    postFeedBackSettingEvent(eventId_, (state == 1 ? ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess : ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed));
                }
            }

            if (list.size() == 0) {
                ICLoggerHandler.logWarn(self.device.macAddr, "decode failed");
            }
        } else {
            ICLoggerHandler.logError(self.device.macAddr, "decode failed: status = %s", data.status.toString());
        }
    }

    private int getDeviceType() {
        int device_type;
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            // Connectable devices use a base of 0x60 and all others 0xE0, ORed with the sub type.
            // Example: sub type 0x05 gives 0x65 or 0xE5. A sub type above 0x1F overlaps the base
            // bits.
            device_type = 0x60 | self.scanInfo.deviceSubType;
        } else {
            device_type = 0xE0 | self.scanInfo.deviceSubType;
        }
        return device_type;
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState connectionState, Exception e) {
        // Any state other than connected ends the worker. The delay timer is stopped, the stable
        // flag is reset, and a device-wide DisConnected with a null map is posted.
        if (connectionState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            if (_delayTimer != null) {
                _delayTimer.stop();
                _delayTimer = null;
            }
            _bStabilized = false;
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onDiscoverServices(List<String> services, Exception e) {
        // A failed discovery or a null list ends the connection. Only SERVICE_UUID is searched
        // further.
        if (e == null && services != null) {
            discoverCharacteristics(SERVICE_UUID);
        } else {
            cancelConnect();
        }
    }

    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception e) {
        if (e != null) {
            cancelConnect();
            return;
        }

        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            List<String> notify_chars = new ArrayList<>();

            for (ICBleCharacteristicModel character : characteristics) {
                String s = character.characteristic.toUpperCase();
                notify_chars.add(s);

                // The scan stops at the first write characteristic that passes this test. UUIDs
                // after it are not in the list checked below.
                if (character.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID) && (character.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                    break;
                }
            }

            // Picks the channel pair and the station kind from what the service exposes. FFF5 is
            // checked first and means a non-base-station device; FFF1 means a base station. With
            // neither, the fields and _isBaseSt keep their earlier values. Every later write,
            // notify and id mapping depends on this choice.
            if (notify_chars.contains("0000FFF5-0000-1000-8000-00805F9B34FB")) {
                this.CHARACTERISTICS_WRITE_UUID = "0000FFF5-0000-1000-8000-00805F9B34FB";
                this.CHARACTERISTICS_NOTIFY_UUID = "0000FFF4-0000-1000-8000-00805F9B34FB";
                _isBaseSt = false;
            } else if (notify_chars.contains("0000FFF1-0000-1000-8000-00805F9B34FB")) {
                this.CHARACTERISTICS_WRITE_UUID = "0000FFF1-0000-1000-8000-00805F9B34FB";
                this.CHARACTERISTICS_NOTIFY_UUID = "0000FFF4-0000-1000-8000-00805F9B34FB";
                _isBaseSt = true;
            }

            setNotify(true, SERVICE_UUID, this.CHARACTERISTICS_NOTIFY_UUID);
            _isConnected = true;

            // 上传连接
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);

            // A non-base-station device is itself the local node, so node 1 is announced as
            // connected right after the device.
            if (!_isBaseSt) {
                Map<String, Object> dict1 = new HashMap<String, Object>();
                dict1.put("nodeId", 0x0001);
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, dict1);
            }
        }
    }

    @Override
    public void onUpdateNotificationState(String uuid, ICBleCharacteristicModel character, Exception e) {
        super.onUpdateNotificationState(uuid, character, e);
    }

    @Override
    public void onUploadData(byte[] data, String uuid, ICBleCharacteristicModel character, Exception e) {

        // Data on the write characteristic is handled as the answer to readUserNickAndHead.
        // Everything else goes through the packet decoder.
        if (character.characteristic.equalsIgnoreCase(this.CHARACTERISTICS_WRITE_UUID)) {
            handleUserInfo(data);
        } else {
            Map<String, Object> userData = new HashMap<>();
            userData.put("nodeId", 0xFFFF);

            ICBleProtocolPacketData b = _protocolHandler.addData(data, userData);

            handlePacketData(b, character.characteristic);
        }
    }

    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode cmdId, Object obj) {

        // Commands sent before characteristic discovery completes fail at once.
        if (!_isConnected) {
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }

        // User info is stored before the broadcast check. It is kept for the calorie math even
        // where the device cannot take commands.
        if (cmdId == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo) {
            self.push_type = 1;
            self.userInfo = ((ICUserInfo) obj).clone();
        }

        // A broadcast device takes no commands. Every setting other than user info gets
        // FunctionIsNotSupport.
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }
        if (cmdId == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipMode) {
            Map<String, Object> dict = (Map<String, Object>) obj;
            int type = (int) dict.get("type");
            if (type == 0) {
                ICConstant.ICSkipMode mode = (ICConstant.ICSkipMode) dict.get("mode");
                // Wire modes 1, 2 and 3 are freedom, timing and count, matching the decoding in
                // handlePacketData. ordinal + 1 holds only while ICSkipMode is declared in that
                // order.
                int mode2 = mode.ordinal() + 1;
                int setting = (int) dict.get("setting");
                int match_mode = (int) dict.get("matchMode");
                updateInfo(mode2, setting, match_mode);
            } else {
                ICSkipParam mParam = (ICSkipParam) dict.get("ext");
                if (mParam != null) {
                    int mode2 = mParam.mode.ordinal() + 1;
                    int setting = mParam.param;
                    int match_mode = mParam.matchMode;
                    updateInfo(mode2, setting, match_mode);
                } else {
                    postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    return;
                }
            }

            //去掉不记录的设备记录
            if (ICConfigManager.shared().ignoreDevices != null) {
                ICConfigManager.shared().ignoreDevices.remove(this.device);
            }

            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (cmdId == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipStop) {
            //stopSkip
            Map<String, Object> dict = (Map<String, Object>) obj;
            int type = (int) dict.get("type");
            if (type == 0x01) {
                int mode = 0;
                int setting = 0;
                int match_mode = 0;
                stopSkip(0x01, mode, setting, match_mode);
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            } else {
                ICSkipParam mParam = (ICSkipParam) dict.get("param");
                if (mParam != null) {
                    int mode = mParam.mode.ordinal() + 1;
                    int setting = mParam.param;
                    int match_mode = mParam.matchMode;
                    stopSkip(type, mode, setting, match_mode);
                    postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                } else {
                    postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                }
            }
        } else if (cmdId == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeQueryNode) {
            queryNode();
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (cmdId == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeStName) {
            Map<String, Object> dict = (Map<String, Object>) obj;
            String name = (String) dict.get("name");
            this.changeName(name, _nodeId, _nodeId);
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (cmdId == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeBindDevice) {
            Map<String, Object> dict = (Map<String, Object>) obj;
            int dstId = (int) dict.get("dstId");
            int st_no = (int) dict.get("st_no");
            // When the node id is known, or on a base station, one bind goes out. Otherwise it is
            // sent to both 0x00 and 0xFFFF, the two ids that stand for node 1.
            if (_isBaseSt || self.scanInfo.nodeId != 0x00 && self.scanInfo.nodeId != 0xFFFF) {
                bindDevice(self.scanInfo.nodeId, dstId, st_no);
            } else {
                bindDevice(0x00, dstId, st_no);
                bindDevice(0xFFFF, dstId, st_no);
            }

            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (cmdId == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeNickName) {
            Map<String, Object> dict = (Map<String, Object>) obj;
            int nodeId = (int) dict.get("nodeId");
            String nickName = (String) dict.get("nickname");
            int headType = (int) dict.get("headType");
            int iclass = (int) dict.get("class");
            int grade = (int) dict.get("grade");
            long studentNo = (int) dict.get("studentNo");

            // Class and grade go out as single bytes, so values above 0xFF are rejected before
            // anything is written.
            if (iclass > 0xFF || grade > 0xFF || studentNo > 0xFFFFFFFFL) {
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeInvalidParameter);
                return;
            }

            this.changeNickName(nodeId, nickName, headType, iclass, grade, (int) studentNo);
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (cmdId == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetClientNode) {
            if (_isBaseSt) {
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            } else {
                // Sent to both ids that stand for the local node.
                setClientNodeId(0x00);
                setClientNodeId(0xFFFF);
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
        } else if (cmdId == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeReadUserInfo) {
            if (_isBaseSt) {
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            } else {
                readUserNickAndHead();
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
        } else if (cmdId == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeNodes) {
            Map<String, Object> dict = (Map<String, Object>) obj;
            List<Integer> nodeIds = (List<Integer>) dict.get("nodeIds");
            changeNodeIds(nodeIds);
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (cmdId == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeExitNet) {
            if (_isBaseSt) {
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            } else {
                exitNetwork();
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
        } else if (cmdId == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetRootNode) {
            if (_isBaseSt) {
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            } else {
                Map<String, Object> dict = (Map<String, Object>) obj;
                int matchMode = (int) dict.get("matchMode");
                // Same choice as for binding: send to the known id once, or to both 0x00 and
                // 0xFFFF.
                if (self.scanInfo.nodeId != 0x00 && self.scanInfo.nodeId != 0xFFFF) {
                    setRootNodeId(self.scanInfo.nodeId, matchMode);
                } else {
                    setRootNodeId(0x00, matchMode);
                    setRootNodeId(0xFFFF, matchMode);
                }
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
        } else if (cmdId == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeBindHRDevice) {
            Map<String, Object> dict = (Map<String, Object>) obj;
            int nodeId = (int) dict.get("nodeId");
            String mac = (String) dict.get("device");
            this.bindHRDevice(nodeId, mac);
            // No feedback is posted here; it comes when the device answers with opcode 0xCA for
            // this node. A second bind for the same node before that answer replaces the stored
            // eventId. The key is the caller's id, which matches the mapped id of the reply: node
            // 1 goes out as 0xFFFF and 0xFFFF comes back as 1.
            _eventMaps.put(nodeId, eventId);
        } else {
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    @Override
    public void onWriteResult(String uuid, ICBleCharacteristicModel characteristic, Exception e) {
        // Every write result, with or without an error, moves the write queue on.
        this.writeNext();
    }

    @Override
    public void stop() {
        // A broadcast device is only scanned, so stopping means ending the scan.
        if (this.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            stopScan();
            postWorkerOver();
        } else {
            if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                this.setNotify(false, SERVICE_UUID, this.CHARACTERISTICS_NOTIFY_UUID);
            }


            try {
                // Leaves the notify-off request 150 ms before super.stop runs. This blocks the
                // caller.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            super.stop();
        }
    }

    /**
     * Logs the bytes, then hands the write to the BLE layer by way of the worker's own thread.
     */
    @Override
    public void writeData(final byte[] data, final String service, final String characteristic, final ICBlePWriteDataModel.ICBlePWriteDataType type) {
        ICLoggerHandler.logInfo(device.getMacAddr(), "write data:%s, type=%s", ICCommon.byte2hex(data), type);
        // Every write passes through the single looper of workHandlerThread, so writes are handed
        // on in call order. Once dealloc has quit that looper, Handler.post drops new writes.
        runOnWorkThread(new ICThreadManager.ICThreadTask() {
            @Override
            public void onRun() {
                ICBlePWriteDataModel model = new ICBlePWriteDataModel();
                model.service = service;
                model.characteristic = characteristic;
                model.data = data;
                model.type = type;
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeWriteValue, model);
                    }
                });
            }
        });
    }
}
