/*
 * Runs one BLE jump-rope device connection: initWorker connects, the connect and discovery
 * callbacks enable notifications on the main service, and protocol packets arriving on the notify
 * characteristic are reassembled and decoded by an ICBleProtocol handler. handlePacketData turns
 * each decoded record into upload events, selected by its opcode: live and final skip results,
 * node joins and leaves, user info and battery state. onSettingCmdEvent turns setting requests
 * into encoded commands written to the write characteristic, each answered with a feedback code.
 * _skipData carries one skip session from its live records to its final record. The node ids 0 and
 * 0xffff that the device uses are reported upward as 1, and outgoing commands map 1 back to
 * 0xffff.
 */
package cn.galvilio.icdevicemanager.manager.worker.skip;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICBaseStHWSkipWorker extends ICBaseWorker {

    /**
     * The notify characteristic carries the framed packets that onUploadData passes to the
     * protocol handler. The write characteristic takes encoded commands, and it is also read
     * directly; that read value is parsed by handleUserInfo as a table of user records.
     */
    static private final String SERVICE_UUID = "0000FFC0-0000-1000-8000-00805F9B34FB";
    static private final String CHARACTERISTICS_NOTIFY_UUID = "0000FFF4-0000-1000-8000-00805F9B34FB";
    static private final String CHARACTERISTICS_WRITE_UUID = "0000FFF1-0000-1000-8000-00805F9B34FB";

    /**
     * These are short 16-bit numbers placed in the Bluetooth base UUID. The characteristic entries
     * below are only gathered into _deviceInfoUUIDs at init.
     */
    static private final String DEVINFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    static private final String CHARACTERISTICS_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";
    static private final String CHARACTERISTICS_MODEL_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    static private final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002a28-0000-1000-8000-00805f9b34fb";
    static private final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
    static private final String CHARACTERISTICS_HARDWAREVER_UUID = "00002a27-0000-1000-8000-00805f9b34fb";
    static private final String CHARACTERISTICS_MANFNAME_UUID = "00002a29-0000-1000-8000-00805f9b34fb";



    /**
     * Cleared at init and again on every disconnect.
     */
    boolean _bStabilized;
    boolean _isCall;
    int _battery;

    /**
     * Holds the device-side time of the most recent final skip record (opcode 0xf6).
     */
    private int _lastTime = 0;
    private int _lastUploadTime = 0;
    private boolean isShouba = false;


    /**
     * Set when a user info read is issued and cleared when any value comes back from the write
     * characteristic, so a second read request made in between is dropped instead of stacking
     * reads.
     */
    private boolean _read_userinfo_ing;
    /**
     * Set true only after the main service's characteristics are discovered and notify is enabled.
     * While it is false, onSettingCmdEvent answers every request with a failure code.
     */
    boolean _isConnected;
    private ICDeviceInfo _deviceInfo;
    private ArrayList<String> _deviceInfoUUIDs;
    private int _deviceInfoUUIDsReadIndex;
    private ICBleProtocol _protocolHandler;
    private boolean _isWriting;
    /**
     * FIFO of multi-packet writes: the head object is the one being sent, and _writeIndex is the
     * position of the packet within its datas list.
     */
    private ArrayList<ICBaseWorker.ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;
    private ICTimer _delayTimer;
    /**
     * Holds one skip session across its live records (opcode 0xf5) and its final record (opcode
     * 0xf6). It is set to null after each final record, so the next session starts from a new
     * object.
     */
    ICSkipData _skipData ;



    @Override
    public void initWorker() {
        _isConnected = false;
        _read_userinfo_ing = false;
        _deviceInfoUUIDs = new ArrayList<String>();
        _deviceInfoUUIDs.add(CHARACTERISTICS_MAC_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_MODEL_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_SOFTWAREVER_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_FIRMWAREVER_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_HARDWAREVER_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_MANFNAME_UUID);
        _deviceInfoUUIDsReadIndex = 0;
        _deviceInfo = new ICDeviceInfo();
        _bStabilized = false;
        _isCall = false;
        _isWriting = false;
        _writeDatas = new ArrayList<ICBleWriteDataObject>();
        _writeIndex = 0;
        _battery = -1;
        // A single protocol handler serves the worker's lifetime. It encodes outgoing command maps
        // into packets, reassembles incoming fragments through addData and decodes whole packets
        // into record maps.
        _protocolHandler  = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeStHW);
        // Starts the chain onConnectState, then discoverServices, then onDiscoverCharacteristics,
        // which ends by enabling notify.
        connect();
    }

    @Override
    public void dealloc() {
        // The timer is stopped before the base class tears down, so it cannot fire on a released
        // worker.
        if(_delayTimer != null)
        {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Wraps a packet list in a queue object with eventId 0, meaning no setting event is attached
     * to it.
     */
    private void addWriteDatasNoEventId(List<byte[]> datas){
        ICBaseWorker.ICBleWriteDataObject obj = new ICBaseWorker.ICBleWriteDataObject();
        obj.eventId = 0;
        obj.datas = datas;
        addWriteDatas(obj);
    }

    /**
     * Appends to the write queue and starts sending only when the queue was empty and idle.
     * Otherwise onWriteResult drives writeNext, which reaches this object once the objects ahead
     * of it are finished. Empty input is logged and ignored.
     */
    private void addWriteDatas(ICBaseWorker.ICBleWriteDataObject data) {
        if(data == null || data.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr,"write data is empty");
            return;
        }
        Integer count = _writeDatas.size();
        _writeDatas.add(data);
        // count is taken before the add, so a queue that already held objects does not restart and
        // resend its head packet.
        if(!_isWriting && count == 0){
            _writeIndex = 0;
            List<byte[]> datas = _writeDatas.get(0).datas;
            _isWriting = true;
            // Only the first packet is sent here, with response, so that the result callback paces
            // the rest.
            writeData(datas.get(_writeIndex),SERVICE_UUID,CHARACTERISTICS_WRITE_UUID,ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Called on each write result. It advances one packet in the head object and drops the head
     * when all its packets are sent. Example: two queued objects of 2 and 1 packets. Index 0 is
     * sent at enqueue; result gives index 1 of the first object; the next result gives index 2 ≥
     * 2, so the head is removed and index 0 of the second object goes out; the next result drops
     * it and leaves the queue idle.
     */
    private void writeNext() {
        int size = _writeDatas.size();
        // An empty queue means nothing is in flight, so the index and the busy flag are reset.
        if(size == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        _writeIndex++;
        _isWriting = false;
        List<byte[]> datas = null;
        datas = _writeDatas.get(0).datas;
        // The head's packets are done. Remove it and restart at packet 0 of the next object, if
        // there is one.
        if(_writeIndex >= datas.size()){
            _writeIndex = 0;
            _writeDatas.remove(0);
            if(_writeDatas.size() != 0){
                datas = _writeDatas.get(0).datas;
            }
            else {
                datas = null;
            }
        }

        if(datas != null)
        {
            _isWriting = true;
            writeData(datas.get(_writeIndex),SERVICE_UUID, CHARACTERISTICS_WRITE_UUID,ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Example: duration 600 and weight 60.7 give 60*12 = 720, then 600*720*1000/3600/1000 = 120.
     * With duration 10 and weight 50 the steps give 6000000/3600 = 1666, then 1666/1000 = 1,
     * before ICCommon.ceil. A non-positive duration or weight returns 0.
     */
    private double calcCalories(long duration,double userweight)
    {
        if(duration <= 0 || userweight <= 0)
        {
            return 0;
        }
        double weight = userweight;
        // weight is truncated and the product is computed in whole numbers
        double result = duration * ((long) weight * 12) * 1000 / 3600 / 1000;
        return ICCommon.ceil(result);
    }

    /**
     * Works in double arithmetic: calories 120 over duration 600 give 120/600*3600 = 720 before
     * ICCommon.ceil. A non-positive duration or calorie value returns 0, so the division never
     * sees zero.
     */
    private double calcFatBurned(long duration,double calPerHours)
    {
        if(duration <= 0 || calPerHours <= 0)
        {
            return 0;
        }
        double cal = calPerHours;
        double result = cal / duration * 3600;
        return ICCommon.ceil(result);
    }

    /**
     * Acknowledges a final result record with opcode 0xa1. The reported node id 1 is turned back
     * into 0xffff, the reverse of the mapping applied when records are decoded.
     */
    void writeResp(int nodeId,int success)
    {
        if (nodeId == 1) {
            nodeId = 0xffff;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("nodeId",nodeId);
        data.put("success",success);

        // encodeData may split one command into several packets. Each one is written without
        // response straight to the characteristic and bypasses the write queue, and the other
        // command builders below do the same.
        List<byte[]> encodeDatas = _protocolHandler.encodeData(data, 0xa1);
        for (byte[] d : encodeDatas) {
            writeData(d,SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Sends opcode 0xc2. The map key for matchType is "matchMode", matching the other commands.
     */
    void stopSkip(int type,int mode,int param,int matchType)
    {
        Map<String, Object> data = new HashMap<>();
        data.put("type",type);
        data.put("mode",mode);
        data.put("param",param);
        data.put("matchMode",matchType);

        List<byte[]> encodeDatas = _protocolHandler.encodeData(data, 0xc2);
        for (byte[] d : encodeDatas) {
            writeData(d,SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Opcode 0xe1 carries the computed device type and a fixed type field of 0x01. The reply comes
     * back as decoded records and is not returned here.
     */
    void queryNode() {
        Map<String, Object> data = new HashMap<>();
        data.put("device_type",getDeviceType());
        data.put("type",0x01);

        List<byte[]> encodeDatas = _protocolHandler.encodeData(data, 0xe1);
        for (byte[] d : encodeDatas) {
            writeData(d,SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Starts a direct read of the write characteristic. Its value arrives in onUploadData and is
     * routed to handleUserInfo, which clears the guard.
     */
    void readUserNickAndHead()
    {
        if(_read_userinfo_ing)
        {
            return;
        }
        _read_userinfo_ing = true;
        readData(SERVICE_UUID,CHARACTERISTICS_WRITE_UUID);
    }

    /**
     * Opcode 0xc4. The caller in this class passes 0xffff for both ids.
     */
    void changeName(String name,int srcId,int dstId)
    {
        Map<String, Object> data = new HashMap<>();
        data.put("device_type",getDeviceType());
        data.put("name",name);
        data.put("dstId",dstId);
        data.put("srcId",srcId);

        List<byte[]> encodeDatas = _protocolHandler.encodeData(data, 0xc4);
        for (byte[] d : encodeDatas) {
            writeData(d,SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Opcode 0xc5. The ssid argument goes into the "st_no" key.
     */
    void bindDevice(int srcId,int dstId,int ssid)
    {
        Map<String, Object> data = new HashMap<>();
        data.put("device_type",getDeviceType());
        data.put("srcId",srcId);
        data.put("dstId",dstId);
        data.put("st_no",ssid);

        List<byte[]> encodeDatas = _protocolHandler.encodeData(data, 0xc5);
        for (byte[] d : encodeDatas) {
            writeData(d,SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Opcode 0xc0 carries the current timestamp cast to int, a fixed send_interval of 10 and the
     * mode values. mode arrives already shifted by one from the enum ordinal in onSettingCmdEvent.
     */
    void updateInfo(int mode,int param,int matchType)
    {
        int time = (int)ICCommon.getTimestamp();

        Map<String, Object> data = new HashMap<>();
        data.put("device_type",getDeviceType());
        data.put("time",time);
        data.put("send_interval",10);
        data.put("mode",mode);
        data.put("param",param);
        data.put("matchMode",matchType);


        List<byte[]> encodeDatas = _protocolHandler.encodeData(data, 0xc0);
        for (byte[] d : encodeDatas) {
            writeData(d,SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Opcode 0xc3, with node id 1 mapped to 0xffff as in writeResp. class and grade are checked
     * against 0xff by the caller before this is reached.
     */
    void changeNickName(int nodeId,String nickName,int head,int grade,int sclass,int studentNo)
    {
        if (nodeId == 1) {
            nodeId = 0xffff;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("nodeId",nodeId);
        data.put("nickname",nickName);
        data.put("headType",head);
        data.put("class",sclass);
        data.put("grade",grade);
        data.put("student_no",studentNo);

        List<byte[]> encodeDatas = _protocolHandler.encodeData(data, 0xc3);
        for (byte[] d : encodeDatas) {
            writeData(d,SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }

    }

    /**
     * Opcode 0xc9. The id list is handed to the encoder as given, with no mapping of 1 to 0xffff.
     */
    void changeNodeIds(List<Integer> nodeIds)
    {
        Map<String, Object> data = new HashMap<>();
        data.put("nodeIds",nodeIds);

        List<byte[]> encodeDatas = _protocolHandler.encodeData(data, 0xc9);
        for (byte[] d : encodeDatas) {
            writeData(d,SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }

    }

    void exitNetwork()
    {
        // Opcode 0xc8 carries no fields, so an empty map is encoded.
        HashMap<String, Object> data = new HashMap<>();
        List<byte[]> encodeDatas = _protocolHandler.encodeData(data, 0xc8);
        for (byte[] d : encodeDatas) {
            writeData(d,SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Uses opcode 0xc6 with type 0xff. setClientNodeId uses the same opcode with type 0xfe.
     */
    void setRootNodeId(int rootId,int matchMode)
    {
        Map<String, Object> data = new HashMap<>();
        data.put("type",0xff);
        data.put("nodeId",rootId);
        data.put("matchMode",matchMode);

        List<byte[]> encodeDatas = _protocolHandler.encodeData(data, 0xc6);
        for (byte[] d : encodeDatas) {
            writeData(d,SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
        // After the node command, stopSkip(2,1,60,0) is sent twice, each time after a 100 ms
        // pause. This blocks the calling thread for about 200 ms. An interrupt prints the trace
        // and skips any remaining sends.
        try {
            Thread.sleep(100);
            stopSkip(2,1,60,0);
            Thread.sleep(100);
            stopSkip(2, 1, 60, 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter named rootId is written as "nodeId", and matchMode is fixed at 0.
     */
    void setClientNodeId(int rootId)
    {
        Map<String, Object> data = new HashMap<>();
        data.put("type",0xfe);
        data.put("nodeId",rootId);
        data.put("matchMode",0);

        List<byte[]> encodeDatas = _protocolHandler.encodeData(data, 0xc6);
        for (byte[] d : encodeDatas) {
            writeData(d,SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }

    }

    /**
     * Layout, little-endian: a 2-byte payload length, then records of a 2-byte node id, a 1-byte
     * infoLen, infoLen-8 name bytes in UTF-8, then head, class and grade bytes and a 4-byte
     * student number. Each parsed record is posted as a type 0xf9 upload map.
     */
    void handleUserInfo(byte[] readValue)
    {
        // Values of 3 bytes or fewer carry no record. The read guard is cleared on this path as
        // well, so another read can be requested.
        if (readValue.length <= 3) {
            _read_userinfo_ing = false;
            return;
        }
        _read_userinfo_ing = false;
        ICStreamBuffer stream = ICStreamBuffer.createWithData(readValue);
        stream.SetLittleEndian(true);
        int dataLength = stream.ReadShort();
        // A declared length that is negative or larger than the bytes left stops parsing without
        // any event.
        if (dataLength < 0 || dataLength > stream.GetSize() - stream.GetPosition()) {
            return;
        }
        byte[] data = new byte[dataLength];
        stream.Read(data,dataLength);

        List<ICUserInfo> infos = new ArrayList<>();
        ICStreamBuffer stream1 = ICStreamBuffer.createWithData(data);
        stream1.SetLittleEndian(true);
        while (!stream1.isEOF()) {
            // At least two bytes are needed for the node id. A single trailing byte ends the loop.
            if (stream1.GetSize() - stream1.GetPosition() <= 1) {
                break;
            }
            int nodeId = stream1.ReadShort();
            int infoLen = stream1.ReadByte();
            // An infoLen of 0 marks the end of the records.
            if (infoLen == 0 ) {
                break;
            }
            if (nodeId == 0xffff || nodeId == 0) {
                nodeId = 1;
            }
            // Example: infoLen 13 leaves a 5-byte name. The check below then needs 5+7 = 12 bytes
            // left, covering the name, three single bytes and the 4-byte student number.
            infoLen -= 8;
            if (infoLen <= 0) {
                break;
            }
            // A record cut short ends parsing. Records already parsed are still posted.
            if (infoLen + 7 > stream1.GetSize() - stream1.GetPosition()) {
                break;
            }
            byte[] d2 = new byte[infoLen];
            stream1.Read(d2,infoLen);
            String name = new String(d2,0, infoLen, StandardCharsets.UTF_8);

            int head = stream1.ReadByte();
            int classInfo = stream1.ReadByte();
            int grade = stream1.ReadByte();
            int studentNo = stream1.ReadInt();
            ICUserInfo userInfo = new ICUserInfo();
            userInfo.headType = head;
            userInfo.nickName = name;
            userInfo.nodeId = nodeId;
            userInfo.sclass = classInfo;
            userInfo.grade = grade;
            userInfo.studentNo = studentNo;
            infos.add(userInfo);
        }
        // Each user is posted with the same keys as opcodes 0xf9 and 0xfa in handlePacketData, so
        // listeners see one shape from all three paths.
        for (int i = 0; i < infos.size(); i++) {
            ICUserInfo info = infos.get(i);
            Map<String, Object> userDict = new HashMap<>();
            userDict.put("type",0xf9);
            userDict.put("nodeId",info.nodeId);
            userDict.put("headType",info.headType);
            userDict.put("nickName",info.nickName);
            userDict.put("class",info.sclass);
            userDict.put("grade",info.grade);
            userDict.put("student_no",info.studentNo);

            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, userDict);

        }
    }

    /**
     * Only a packet with Perfect status is decoded. Any other status is logged with its value and
     * dropped.
     */
    void handlePacketData(ICBleProtocolPacketData pData,String characteristic)
    {
        if (pData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // One packet can decode into several records. They are handled in order, and a
            // continue moves on to the next record of the same packet.
            List<Map<String,Object>> datas = _protocolHandler.decodeData(pData.data,0);
            int lastNodeId = 0;
            for (Map<String,Object> data: datas) {
                ICLoggerHandler.logInfo(device.macAddr,"decode data:%s",ICCommon.convertDictToString(data));
                // Each record has cmd, opcode, nodeId and nodeInfo, and these casts need all four
                // to be Integer values.
                int cmd = (int)data.get("cmd");
                int opcode = (int)data.get("opcode");
                int nodeId = (int)data.get("nodeId");
                int node_info = (int)data.get("nodeInfo");
                // node ids 0 and 0xffff are reported as 1
                if (nodeId == 0xffff || nodeId == 0) {
                    nodeId = 1;
                }
                // Live progress record. It updates the session object and posts a clone with
                // isStabilized false.
                if (opcode == 0xf5) {
                    int mode = (int)data.get("mode");
                    int param = (int)data.get("param");
                    int count_time = (int)data.get("count_time");
                    int skip_count = (int)data.get("count");
                    int freq_count = (int)data.get("freq_count");
                    int battery = (int)data.get("battery");
                    int speed = (int)data.get("speed");

                    // On the first live record of a session, skip_count starts at -1. It is
                    // overwritten a few lines below.
                    if (_skipData == null) {
                        _skipData = new ICSkipData();
                        _skipData.skip_count = -1;
                    }

                    // Freedom is the default, so a mode value other than 0 to 3 is reported as
                    // Freedom.
                    ICConstant.ICSkipMode skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                    // Mode 0 posts nothing; the records after it in the same batch are still
                    // processed.
                    if (mode == 0) {
                        continue;
                    }else if (mode == 1) {
                        skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                    } else if (mode == 2) {
                        skipMode = ICConstant.ICSkipMode.ICSkipModeTiming;
                    } else if (mode == 3) {
                        skipMode = ICConstant.ICSkipMode.ICSkipModeCount;
                    }

                    _skipData.nodeId = nodeId;
                    _skipData.battery = battery;
                    _skipData.nodeInfo = node_info;
                    _skipData.mode = skipMode;
                    // Live records are stamped with the local timestamp. Final records use the
                    // time sent by the device.
                    _skipData.time = (int)ICCommon.getTimestamp();
                    _skipData.elapsed_time = count_time;
                    _skipData.skip_count = skip_count;
                    _skipData.setting = param;
                    _skipData.freq_count = freq_count;
                    _skipData.actual_time = count_time;
                    _skipData.avg_freq = speed;
                    _skipData.fastest_freq = 0;
                    // Weight comes from self.userInfo, which is stored when a SetUserInfo setting
                    // arrives.
                    _skipData.calories_burned = calcCalories(count_time,self.userInfo.weight);
                    _skipData.fat_burn_efficiency = calcFatBurned(count_time,_skipData.calories_burned);
                    _skipData.isStabilized = false;
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());
                }else if (opcode == 0xf6) {
                    int mode = (int)data.get("mode");
                    int param = (int)data.get("param");
                    int count_time = (int)data.get("count_time");
                    int time = (int)data.get("time");
                    int skip_count = (int)data.get("count");
                    int avg = (int)data.get("avg");
                    int fastest = (int)data.get("fast");
                    int freq_count = (int)data.get("freq_count");
                    String mac = (String)data.get("mac");
                    // A 12-character MAC is passed through ICCommon.prettyMacAddr. Other lengths,
                    // or null, are stored unchanged.
                    if (mac != null && mac.length() == 12) {
                        mac = ICCommon.prettyMacAddr(mac);
                    }
                    // A final record without earlier live records gets a new session object. Here
                    // skip_count is not preset to -1.
                    if (_skipData == null) {
                        _skipData = new ICSkipData();
                    }
                    if (lastNodeId == 0) {
                        lastNodeId = nodeId;
                    }
                    _skipData.nodeId = nodeId;
                    _skipData.nodeInfo = node_info;
                    _skipData.nodeMac = mac;
                    _skipData.time = time;
                    _skipData.isStabilized = true;
                    _lastTime = time;
                    _skipData.freq_count = freq_count;
                    _skipData.most_jump = 0;

                    // A mode outside 1 to 3 leaves the mode set by an earlier live record, or the
                    // new object's default.
                    if (mode == 1) {
                        _skipData.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                    } else if (mode == 2) {
                        _skipData.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                    } else if (mode == 3) {
                        _skipData.mode = ICConstant.ICSkipMode.ICSkipModeCount;
                    }
                    _skipData.freqs = null;
                    _skipData.avg_freq = avg;
                    _skipData.fastest_freq = fastest;
                    _skipData.elapsed_time = count_time;
                    _skipData.actual_time = count_time;
                    _skipData.skip_count = skip_count;
                    _skipData.setting = param;
                    _skipData.calories_burned = calcCalories(count_time,self.userInfo.weight);
                    _skipData.fat_burn_efficiency = calcFatBurned(count_time,_skipData.calories_burned);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());

                    // Cleared after the post, so the clone is the only record of this session that
                    // remains.
                    _skipData = null;

                    // The raw node id 1 becomes 0xffff inside writeResp.
                    writeResp(nodeId, 1);
                }
                else if (opcode == 0xff){
                    java.util.List nodes = (java.util.List)data.get("nodes");

                    for (int i = 0; i < nodes.size(); i ++) {
                        Map<String, Object> node = (Map<String, Object>)nodes.get(i);
                        int nid = (int)node.get("nodeId");
                        if (nid == 0 || nid == 0xffff)
                        {
                            node.put("nodeId",1);
                        }
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected,node);
                    }

                }
                else if (opcode == 0xf4) {
                    // Node left. nodeId is already mapped above, so nid equals nodeId here. The
                    // map is posted as a DisConnected event.
                    int nid = 0;
                    if (nodeId == 0 || nodeId == 0xffff)
                    {
                        nid = 1;
                    }
                    else
                    {
                        nid = nodeId;
                    }
                    Map<String, Object> node = new HashMap<>();
                    node.put("nodeId",nid);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected,node);
                }else if (opcode == 0xfa) {
                    // Batch of user infos, each posted as a type 0xf9 map. These node ids are
                    // passed through without the 0 or 0xffff mapping.
                    java.util.List nodeInfos = (java.util.List)data.get("nodeInfos");
                    for (int i = 0; i < nodeInfos.size(); i++) {
                        Map<String, Object> info = (Map<String, Object>) nodeInfos.get(i);
                        String str = (String) info.get("nickname");
                        int head = (int) info.get("headType");
                        int classNo = (int) info.get("class");
                        int grade = (int) info.get("grade");
                        int studentNo = (int) info.get("student_no");
                        int _nodeId = (int) info.get("nodeId");
                        Map<String, Object> userDict = new HashMap<>();
                        userDict.put("type",0xf9);
                        userDict.put("nodeId",_nodeId);
                        userDict.put("headType",head);
                        userDict.put("nickName",str);
                        userDict.put("class",classNo);
                        userDict.put("grade",grade);
                        userDict.put("student_no",studentNo);

                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, userDict);
                    }
                }
                else if (opcode == 0xf9) {
                    // Single user info record, keyed by the mapped record node id.
                    String str = (String)data.get("nickname");
                    int head = (int)data.get("headType");
                    int classNo = (int)data.get("class");
                    int grade = (int)data.get("grade");
                    int studentNo = (int)data.get("student_no");
                    Map<String, Object> userDict = new HashMap<>();
                    userDict.put("type",0xf9);
                    userDict.put("nodeId",nodeId);
                    userDict.put("headType",head);
                    userDict.put("nickName",str);
                    userDict.put("class",classNo);
                    userDict.put("grade",grade);
                    userDict.put("student_no",studentNo);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, userDict);
                }
                else if (opcode == 0xf1)
                {
                    // Node joined, posted as a Connected event with the mapped id.
                    Map<String, Object> node = new HashMap<>();
                    node.put("nodeId",nodeId);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected,node);
                }
                else if (opcode == 0xf7)
                {
                    // Battery record. Example: battery 80 from the raw node 0xffff posts
                    // {type:0xff2f, nodeId:1, battery:80}.
                    int __battery = (int)data.get("battery");
                    // A battery of -1 marks a state report rather than a level. It is posted as
                    // type 0x100001.
                    if (__battery == -1) {
                        int state = (int)data.get("state");
                        Map<String, Object> _d = new HashMap<>();
                        _d.put("nodeId",nodeId);
                        _d.put("state",state);
                        Map<String, Object> d = new HashMap<>();
                        d.put("type",0x100001);
                        d.put("data",_d);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, d);
                        continue;
                    }
                    Map<String, Object> d = new HashMap<>();
                    d.put("type",0xff2f);
                    d.put("nodeId",nodeId);
                    d.put("battery",__battery);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, d);
                }
            }

            // Records are handled first. The warning is logged only when a Perfect packet decodes
            // to nothing.
            if (datas.size() == 0) {
                ICLoggerHandler.logWarn(device.macAddr,"decode failed");
            }

        } else {
            ICLoggerHandler.logError(device.macAddr,"decode failed: status = %d", pData.status);
        }
    }

    /**
     * Example: subtype 0x03 gives 0x63 for connect-mode devices and 0xE3 for others. The two
     * differ only in the 0x80 bit.
     */
    private int getDeviceType()
    {
        if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            return scanInfo.deviceSubType | 0x60;
        }
        return scanInfo.deviceSubType | 0xe0;
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // Any Bluetooth adapter state change ends the worker, whatever the new state.
        postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state,Exception e) {
        // Only the Connected state moves on to discovery. Every other state stops the timer,
        // resets the flag, ends the worker and posts a DisConnected event with no node map.
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected)
        {
            discoverServices();
        }
        else
        {
            if (_delayTimer != null) {
                _delayTimer.stop();
                _delayTimer = null;
            }
            _bStabilized = false;
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected,null);
        }
    }
    @Override
    public void  onDiscoverServices(List<String> serviceUUIDs, Exception e){
        // A discovery error or a null list cancels the connection, so no later step runs.
        if(e != null || serviceUUIDs == null) {
            cancelConnect();
            return;
        }
        // Only the main service's characteristics are requested.
        discoverCharacteristics(SERVICE_UUID);

    }
    @Override
    public void onDiscoverCharacteristics(String serviceUUID,List<ICBleCharacteristicModel> characteristics,Exception e){
        if(e != null) {
            cancelConnect();
            return;
        }
        // Only the main service finishes the setup. Other service UUIDs are ignored.
        if(serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            for (ICBleCharacteristicModel ch : characteristics) {
                if (ch.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
                    if ((ch.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                        break;
                    }
                }
            }
            // Notifications are enabled before _isConnected is set, so settings accepted
            // afterwards can get their replies.
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            _isConnected = true;
            // A device-level Connected event with no map is posted first, then one for node 1,
            // which stands for the device's own 0 or 0xffff id.
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);

            HashMap<String, Object> d = new HashMap<>();
            d.put("nodeId",1);
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, d);
        }
    }

    @Override
    public void onUpdateNotificationState(String serviceUUID,ICBleCharacteristicModel characteristic,Exception e){
        super.onUpdateNotificationState(serviceUUID,characteristic,e);
    }

    @Override
    public void onUploadData(byte[] data,String serviceUUID,ICBleCharacteristicModel characteristic,Exception e) {

        // Values from the write characteristic can only be the user info read. They skip the
        // packet parser.
        if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
            handleUserInfo(data);
            return;
        }

        HashMap<String,Object> attr = new HashMap<>();
        // Every fragment is tagged with nodeId 0xffff for the reassembler. addData returns a
        // status, which handlePacketData checks before decoding.
        attr.put("nodeId",0xffff);
        ICBleProtocolPacketData pData = _protocolHandler.addData(data,attr);
        handlePacketData(pData,characteristic.characteristic);

    }

    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode code, Object data){
        // No command is sent before setup finishes. The caller gets a failure code.
        if (!_isConnected) {
            postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }
        // The user info is stored without a return, so the request continues down the chain below.
        // With no branch for its code, it gets the not-supported reply after the info is stored.
        if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo) {
            ICUserInfo _userinfo = (ICUserInfo)data;
            self.push_type = 1;
            self.userInfo = _userinfo.clone();

        }
        // Broadcast-mode devices accept no commands, so every code gets the not-supported reply
        // here.
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }
        else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipMode) {
            // type 0 reads the mode fields from the map. Any other type reads an ICSkipParam under
            // "ext", and a missing one gives a failure code.
            Map<String, Object> d = (Map<String, Object>) data;
            int type = (int)d.get("type");
            if (type == 0) {
                ICConstant.ICSkipMode mode = (ICConstant.ICSkipMode)d.get("mode");
                int param = (int)d.get("setting");
                int matchMode = (int)d.get("matchMode");
                // The mode is sent as ordinal plus one, so the first ICSkipMode constant goes out
                // as 1.
                updateInfo(mode.ordinal() + 1,param,matchMode);
            }
            else {
                ICSkipParam skipParam = (ICSkipParam)d.get("ext");
                if (skipParam == null) {
                    postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    return;
                }
                updateInfo(skipParam.mode.ordinal() + 1,skipParam.param,skipParam.matchMode);
            }
            postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipStop)
        {
            // type 1 sends a stop with all other fields 0. Other types need an ICSkipParam under
            // "param", and a missing one gives a failure code.
            Map<String, Object> d = (Map<String, Object>) data;
            int type = (int)d.get("type");
            if (type == 1) {
                stopSkip(1, 0, 0, 0);
                postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
            else {
                ICSkipParam param = (ICSkipParam)d.get("param");
                if (param != null) {
                    stopSkip(type,param.mode.ordinal() + 1,param.param,param.matchMode);
                    postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                }
                else {
                    postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                }
            }
        }
        else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeQueryNode) {
            queryNode();
            postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeStName) {
            Map<String, Object> d = (Map<String, Object>) data;
            String name = (String)d.get("name");

            changeName(name,0xffff,0xffff);
            postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeBindDevice) {
            Map<String, Object> d = (Map<String, Object>) data;
            int dstId = (int)d.get("dstId");
            int st_no = (int)d.get("st_no");
            // A scan node id of 0 or 0xffff is ambiguous, so the bind is sent for both ids. Any
            // other id is sent once as it is.
            if (self.scanInfo.nodeId == 0 || self.scanInfo.nodeId == 0xffff) {
                bindDevice(0, dstId, st_no);
                bindDevice(0xffff, dstId, st_no);
            }
            else {
                bindDevice(self.scanInfo.nodeId, dstId, st_no);
            }
            postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeNickName) {
            Map<String, Object> d = (Map<String, Object>) data;
            int nodeId = (int)d.get("nodeId");
            String nickName = (String)d.get("nickname");
            int head = (int)d.get("headType");
            int sclass = (int)d.get("class");
            int grade = (int)d.get("grade");
            long studentNo = (int)d.get("studentNo");
            // class and grade must each fit in one byte. A value above 0xff gets an
            // invalid-parameter reply and no command is sent.
            if (sclass > 0xff || grade > 0xff
                    || studentNo > 0xffffffffL) {
                postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeInvalidParameter);
                return;
            }
            changeNickName(nodeId,nickName,head,grade,sclass,(int)studentNo);
            postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetClientNode) {
            // The client command is always sent for both 0 and 0xffff.
            setClientNodeId(0);
            setClientNodeId(0xffff);
            postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeReadUserInfo) {
            // No feedback is posted for this code. The result arrives later as upload events from
            // handleUserInfo.
            readUserNickAndHead();
        }
        else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeNodes) {
            Map<String, Object> d = (Map<String, Object>) data;
            java.util.List nodeIds = (java.util.List)d.get("nodeIds");
            changeNodeIds(nodeIds);
            postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeExitNet) {
            exitNetwork();
            postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetRootNode) {
            Map<String, Object> d = (Map<String, Object>) data;
            int matchMode = (int)d.get("matchMode");
            // Same two-id rule as bind. Each setRootNodeId call blocks for about 200 ms, so the
            // ambiguous case blocks for about 400 ms.
            if (self.scanInfo.nodeId == 0 || self.scanInfo.nodeId == 0xffff) {
                setRootNodeId(0,matchMode);
                setRootNodeId(0xffff,matchMode);
            }
            else {
                setRootNodeId(self.scanInfo.nodeId,matchMode);
            }
            postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else {
            // Codes with no branch above get the not-supported reply.
            postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    @Override
    public void onWriteResult(String serviceUUID,ICBleCharacteristicModel characteristic,Exception e) {
        // Every write result advances the write queue. A write error is not checked before moving
        // on.
        writeNext();
    }

    @Override
    public void stop() {
        // A broadcast-mode worker only scans, so stopping means ending the scan and the worker.
        // The connection teardown below is skipped.
        if(scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            stopScan();
            postWorkerOver();
            return;
        }
        if(state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            // Notify is turned off only while connected, and then there is a 150 ms pause before
            // the base class stops.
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
