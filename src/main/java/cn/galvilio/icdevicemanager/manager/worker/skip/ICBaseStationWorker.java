/*
 * Drives a Bluetooth LE base station that reports skipping sessions for several nodes: it either
 * scans for broadcasts or connects and subscribes to notifications, then turns decoded station
 * packets into worker events. Connection setup runs through a chain of callbacks: connect, service
 * discovery, characteristic discovery, then notify-on, an initial info update and a connected
 * event. Incoming bytes pass through the protocol handler's addData into handlePacketData, which
 * dispatches on opcode to progress, final results (acknowledged back to the station), node lists,
 * connect and disconnect, and battery or state events. Setting commands from the app are encoded
 * into station commands and written without response; a separate write queue advances on each
 * write result.
 */
package cn.galvilio.icdevicemanager.manager.worker.skip;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICBaseStationWorker extends ICBaseWorker {

    /**
     * Station command service; commands are written to the FFF1 characteristic and station packets
     * arrive as notifications from FFF4.
     */
    private static final String SERVICE_UUID = "0000FFC0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFF1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFF4-0000-1000-8000-00805F9B34FB";

    private static final String DEVINFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MODEL_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_HARDWAREVER_UUID = "00002a27-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MANFNAME_UUID = "00002a29-0000-1000-8000-00805f9b34fb";


    private ICDeviceInfo _deviceInfo;
    /**
     * Six device-information characteristic UUIDs, filled in initWorker, with a read cursor that
     * starts at 0.
     */
    private ArrayList<String> _deviceInfoUUIDs;
    private int _deviceInfoUUIDsReadIndex;
    boolean _bStabilized;
    boolean _isCall;
    /**
     * Station timestamp of the most recent final skip result (opcode 246).
     */
    private int _lastTime = 0;
    private int _lastUploadTime = 0;
    /**
     * True while a queued packet is waiting for its write result; addWriteDatas starts writing
     * only when this is false and the queue was empty.
     */
    private boolean _isWriting;
    /**
     * Queue of pending write batches. The head batch is the one being written, and it is removed
     * only after the write result for its last packet arrives.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    /**
     * Index, within the head batch, of the packet being written or last written.
     */
    private Integer _writeIndex;

    /**
     * Station protocol codec created in initWorker; it encodes outgoing commands, buffers incoming
     * bytes into packets and decodes them.
     */
    private ICBleProtocol _protocolHandler;
    /**
     * Set once notifications are enabled on a connection, or at once in broadcast mode;
     * onSettingCmdEvent fails every command while this is false.
     */
    boolean _isConnected;
    /**
     * Skip record shared by the progress (245) and final (246) branches. Progress packets keep
     * changing it, and a final result clears it to null.
     */
    ICSkipData _skipData;
    int _battery;
    private ICTimer _delayTimer;
    private boolean isShouba = false;


    /**
     * Resets all per-session state and creates the codec before choosing a path. Broadcast-type
     * devices are treated as connected at once and start scanning. All others call connect, and
     * setup continues in onConnectState.
     */
    @Override
    public void initWorker() {
        _isConnected = false;
        this.isShouba = this.scanInfo.broadcastName.equalsIgnoreCase( "tmts" );
        this._deviceInfoUUIDs = new ArrayList<>();
        this._deviceInfoUUIDs.add( CHARACTERISTICS_MAC_UUID );
        this._deviceInfoUUIDs.add( CHARACTERISTICS_MODEL_UUID );
        this._deviceInfoUUIDs.add( CHARACTERISTICS_SOFTWAREVER_UUID );
        this._deviceInfoUUIDs.add( CHARACTERISTICS_FIRMWAREVER_UUID );
        this._deviceInfoUUIDs.add( CHARACTERISTICS_HARDWAREVER_UUID );
        this._deviceInfoUUIDs.add( CHARACTERISTICS_MANFNAME_UUID );
        this._deviceInfoUUIDsReadIndex = 0;
        this._deviceInfo = new ICDeviceInfo();
        this._bStabilized = false;
        this._isCall = false;
        this._isWriting = false;
        this._writeDatas = new ArrayList<>();
        this._writeIndex = 0;
        this._battery = -1;
        this._protocolHandler = ICBleProtocol.create( ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeSt );
        // Broadcast mode has no GATT setup, so the connected event is posted before scanning
        // starts.
        if (this.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this._isConnected = true;
            this.postWorkerEvent( ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null );
            this.startScan();
        } else {
            this.connect();
        }
    }

    /**
     * Stops any pending delay timer before the base class releases the worker.
     */
    @Override
    public void dealloc() {
        if (this._delayTimer != null) {
            this._delayTimer.stop();
            this._delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Wraps the packets in a batch with event id 0 and queues it.
     */
    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject p = new ICBleWriteDataObject();
        p.eventId = 0;
        p.datas = datas;
        this.addWriteDatas( p );
    }

    /**
     * Appends a batch and writes its first packet with response only when nothing is in flight and
     * the queue was empty beforehand. Later packets are sent by writeNext as write results arrive.
     * A null or empty batch is logged and dropped.
     */
    private void addWriteDatas(ICBleWriteDataObject p) {
        if (p == null || p.datas.size() == 0) {
            ICLoggerHandler.logWarn( device.macAddr, "write data is empty" );
            return;
        }
        Integer oldCount = this._writeDatas.size();
        this._writeDatas.add( p );
        if (!this._isWriting && oldCount == 0) {
            this._writeIndex = 0;
            List<byte[]> datas = this._writeDatas.get( 0 ).datas;
            this._isWriting = true;
            byte[] data = datas.get( this._writeIndex );
            this.writeData( data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse );
        }
    }

    /**
     * Runs on each write result. It moves to the next packet of the head batch, or removes the
     * finished batch and starts the next one at index 0. Example: one batch of two packets writes
     * packet 0 when added and packet 1 after the first result. After the second result the batch
     * is removed, the queue is empty and _isWriting stays false.
     */
    private void writeNext() {
        if (this._writeDatas.size() == 0) {
            this._writeIndex = 0;
            this._isWriting = false;
            return;
        }
        this._writeIndex++;
        // Cleared first so that it stays false when nothing is left to write.
        this._isWriting = false;
        List<byte[]> datas = this._writeDatas.get( 0 ).datas;
        if (this._writeIndex >= datas.size()) {
            this._writeIndex = 0;
            this._writeDatas.remove( 0 );
            if (this._writeDatas.size() != 0) {
                datas = this._writeDatas.get( 0 ).datas;
            } else {
                datas = null;
            }
        }
        if (datas != null) {
            this._isWriting = true;
            byte[] data = datas.get( this._writeIndex );
            this.writeData( data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse );
        }
    }

    /**
     * Returns 0 when the duration is below 1 or the weight is zero or negative.
     */
    private double calcCalories(long elapsed_time, double weight) {
        if (elapsed_time < 1) {
            return 0.0;
        }
        if (weight <= 0.0) {
            return 0.0;
        }
        // whole-number arithmetic on the truncated weight
        double cal = elapsed_time * ((long) weight * 12) * 1000 / 3600 / 1000;
        return ICCommon.ceil( cal );
    }

    /**
     * Scales total calories to an hourly rate in double arithmetic. For example, 5 calories over
     * 30 s gives 5/30*3600 = 600 before ICCommon.ceil. A duration below 1 or zero calories yields
     * 0.
     */
    private double calcFatBurned(long elapsed_time, double calories_burned_in_total) {
        if (elapsed_time < 1) {
            return 0.0;
        }
        if (calories_burned_in_total <= 0.0) {
            return 0.0;
        }
        double cal = calories_burned_in_total / elapsed_time * 3600;
        return ICCommon.ceil( cal );
    }

    /**
     * Acknowledges a station message with command code 161; handlePacketData sends cmd 225, opcode
     * 246 and result 1 after each final skip result. Each encoded fragment is written without
     * response directly, outside the write queue.
     */
    void writeResp(int cmd, int opcode, int nodeId, int result) {
        Map<String, Object> con = new HashMap<>();
        con.put( "cmd", cmd );
        con.put( "opcode", opcode );
        con.put( "nodeId", nodeId );
        con.put( "success", result );
        List<byte[]> datas = this._protocolHandler.encodeData( con, 161 );
        for (byte[] data : datas) {
            this.writeData( data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse );
        }
    }

    /**
     * Sends command 194 with a fixed device type of 0x60 rather than getDeviceType; the node id
     * travels in the "type" field.
     */
    void stopSkip(int nodeId) {
        Map<String, Object> con = new HashMap<>();
        con.put( "device_type", 0x60 );
        con.put( "type", nodeId );
        List<byte[]> datas = this._protocolHandler.encodeData( con, 194 );
        for (byte[] data : datas) {
            this.writeData( data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse );
        }
    }

    /**
     * Requests the node list with command 225 and type 1; the station's reply is handled as opcode
     * 255 in handlePacketData.
     */
    void queryNode() {
        Map<String, Object> con = new HashMap<>();
        con.put( "device_type", this.getDeviceType() );
        con.put( "type", 1 );
        List<byte[]> datas = this._protocolHandler.encodeData( con, 225 );
        for (byte[] data : datas) {
            this.writeData( data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse );
        }
    }

    /**
     * Sends the new station name with command 196; onSettingCmdEvent passes 0xffff for both ids.
     */
    void changeName(String name, int srcId, int dstId) {
        Map<String, Object> con = new HashMap<>();
        con.put( "device_type", this.getDeviceType() );
        con.put( "name", name );
        con.put( "dstId", dstId );
        con.put( "srcId", srcId );
        List<byte[]> datas = this._protocolHandler.encodeData( con, 196 );
        for (byte[] data : datas) {
            this.writeData( data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse );
        }

    }

    /**
     * Binds with command 197, carrying the station number from the setting command;
     * onSettingCmdEvent passes 0xffff for both ids.
     */
    void bindDevice(int srcId, int dstId, int stNo) {
        Map<String, Object> con = new HashMap<>();
        con.put( "device_type", this.getDeviceType() );
        con.put( "srcId", srcId );
        con.put( "dstId", dstId );
        con.put( "st_no", stNo );
        List<byte[]> datas = this._protocolHandler.encodeData( con, 197 );
        for (byte[] data : datas) {
            this.writeData( data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse );
        }
    }

    /**
     * Sends command 192 with the current timestamp, a fixed send interval of 10, and the skip mode
     * and parameter. Mode 0 with parameter 0 is sent right after notifications are enabled.
     */
    void updateInfo(int mode, int param) {
        long timestamp = ICCommon.getTimestamp();
        // The cast keeps only the low 32 bits of the long timestamp.
        int timestamp_int = (int) timestamp;
        Map<String, Object> con = new HashMap<>();
        con.put( "device_type", this.getDeviceType() );
        con.put( "time", timestamp_int );
        con.put( "send_interval", 10 );
        con.put( "mode", mode );
        con.put( "param", param );
        List<byte[]> datas = this._protocolHandler.encodeData( con, 192 );
        for (byte[] data : datas) {
            this.writeData( data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse );
        }
    }

    /**
     * Acts only on packets whose status is perfect and dispatches each decoded map on its opcode.
     * A perfect packet that decodes to nothing is logged as a failure.
     */
    void handlePacketData(ICBleProtocolPacketData packet_data, String characteristic) {
        if (packet_data.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String, Object>> result = this._protocolHandler.decodeData( packet_data.data, 0 );
            int opcode;
            int cmd;
            int nodeId = 0;
            for (Map<String, Object> v : result) {
                ICLoggerHandler.logInfo( this.device.macAddr, "decode data:%s", ICCommon.convertDictToString( v ) );
                // These four keys are read from every decoded map before dispatch; if any is
                // missing, the unboxing throws a NullPointerException.
                cmd = (Integer) v.get( "cmd" );
                opcode = (Integer) v.get( "opcode" );
                nodeId = (Integer) v.get( "nodeId" );
                int nodeInfo = (Integer) v.get( "nodeInfo" );

                if (opcode == 245) {
                    // real-time skip progress
                    int type = (Integer) v.get( "mode" );
                    int time = (Integer) v.get( "param" );
                    int elapsed_time = (Integer) v.get( "count_time" );
                    int skip_count = (Integer) v.get( "count" );
                    int freq_count = (Integer) v.get( "freq_count" );
                    int battery = (Integer) v.get( "battery" );
                    // The first progress packet of a session creates the shared record. Its
                    // skip_count of -1 is overwritten below unless mode code 0 skips the update.
                    if (this._skipData == null) {
                        this._skipData = new ICSkipData();
                        this._skipData.skip_count = -1;
                    }
                    // Mode codes other than 0 to 3 fall back to freedom mode.
                    ICConstant.ICSkipMode mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                    switch (type) {
                        case 0:
                            mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                            // Mode code 0 posts no progress; later results in the same packet are
                            // still handled.
                            continue;
                        case 1:
                            mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                            break;
                        case 2:
                            mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                            break;
                        case 3:
                            mode = ICConstant.ICSkipMode.ICSkipModeCount;
                            break;
                    }
                    this._skipData.nodeId = nodeId;
                    this._skipData.battery = battery;
                    this._skipData.nodeInfo = nodeInfo;
                    this._skipData.mode = mode;
                    this._skipData.time = (int) ICCommon.getTimestamp();
                    this._skipData.elapsed_time = elapsed_time;
                    this._skipData.skip_count = skip_count;
                    this._skipData.setting = time;
                    this._skipData.freq_count = freq_count;
                    this._skipData.actual_time = elapsed_time;
                    // Progress packets carry no average or fastest frequency, so both are zeroed.
                    // The record's time is taken locally, not from the station.
                    this._skipData.avg_freq = 0;
                    this._skipData.fastest_freq = 0;
                    this._skipData.calories_burned = calcCalories( elapsed_time, this.userInfo.weight );
                    this._skipData.fat_burn_efficiency = calcFatBurned( elapsed_time, this._skipData.calories_burned );
                    this._skipData.isStabilized = false;
                    // Posts the clone() result rather than the shared record, which later packets
                    // keep changing.
                    this.postWorkerEvent( ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, this._skipData.clone() );
                } else if (opcode == 246) {
                    // final skip result, acknowledged back to the station
                    int type = (Integer) v.get( "mode" );
                    int time = (Integer) v.get( "param" );
                    int elapsed_time = (Integer) v.get( "count_time" );
                    int timestamp = (Integer) v.get( "time" );
                    int skip_count = (Integer) v.get( "count" );
                    int avg_freq = (Integer) v.get( "avg" );
                    int fastest_freq = (Integer) v.get( "fast" );
                    int freq_count = (Integer) v.get( "freq_count" );
                    String mac = (String) v.get( "mac" );
                    // A 12-character MAC is reformatted with ICCommon.prettyMacAddr; other lengths
                    // pass through unchanged.
                    if (mac != null && mac.length() == 12) {
                        mac = ICCommon.prettyMacAddr( mac );
                    }
                    if (this._skipData == null) {
                        this._skipData = new ICSkipData();
                    }
                    this._skipData.nodeId = nodeId;
                    this._skipData.nodeInfo = nodeInfo;
                    this._skipData.nodeMac = mac;
                    this._skipData.time = timestamp;
                    this._skipData.isStabilized = true;
                    this._lastTime = timestamp;
                    this._skipData.freq_count = freq_count;
                    this._skipData.most_jump = 0;
                    // Mode codes other than 1 to 3 leave the record's previous mode in place.
                    switch (type) {
                        case 1:
                            this._skipData.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                            break;
                        case 2:
                            this._skipData.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                            break;
                        case 3:
                            this._skipData.mode = ICConstant.ICSkipMode.ICSkipModeCount;
                            break;
                    }
                    this._skipData.freqs = null;
                    this._skipData.avg_freq = avg_freq;
                    this._skipData.fastest_freq = fastest_freq;
                    this._skipData.elapsed_time = elapsed_time;
                    this._skipData.actual_time = elapsed_time;
                    this._skipData.skip_count = skip_count;
                    this._skipData.setting = time;
                    this._skipData.calories_burned = calcCalories( elapsed_time, this.userInfo.weight );
                    this._skipData.fat_burn_efficiency = calcFatBurned( elapsed_time, this._skipData.calories_burned );
                    this.postWorkerEvent( ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, this._skipData.clone() );
                    // Clearing the record makes the next progress packet start a new one. The
                    // acknowledgement goes out only after the result is posted.
                    this._skipData = null;
                    this.writeResp( 225, 246, nodeId, 1 );
                } else if (opcode == 255) {
                    // node list
                    List<Map> nodes = (List<Map>) v.get( "nodes" );
                    // Each node map is posted as its own connected event, passed through as
                    // decoded.
                    for (Map node : nodes) {
                        this.postWorkerEvent( ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, node );
                    }
                } else if (opcode == 244) {
                    // node disconnected
                    Map data = new HashMap<>();
                    data.put( "nodeId", nodeId );
                    this.postWorkerEvent( ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, data );
                } else if (opcode == 241) {
                    // node connected
                    Map data = new HashMap<>();
                    data.put( "nodeId", nodeId );
                    this.postWorkerEvent( ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, data );
                } else if (opcode == 247) {
                    // node battery, or node state when battery is -1
                    int battery = (Integer) v.get( "battery" );
                    // Battery -1 means the packet reports a node state instead.
                    if (battery == -1) {
                        int state = (Integer) v.get( "state" );
                        Map data = new HashMap<>();
                        data.put( "nodeId", nodeId );
                        data.put( "state", state );
                        Map conn = new HashMap<>();
                        // This numeric type tag separates the state payload from the battery
                        // payload below, which carries its own tag.
                        conn.put( "type", 1048577 );
                        conn.put( "data", data );
                        this.postWorkerEvent( ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, conn );
                        continue;
                    } else {
                        Map data = new HashMap<>();
                        data.put( "type", 65327 );
                        data.put( "nodeId", nodeId );
                        data.put( "battery", battery );
                        this.postWorkerEvent( ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data );
                    }
                }
            }
            if (result.size() == 0) {
                ICLoggerHandler.logWarn( this.device.macAddr, "decode failed" );
            }
        } else {
            ICLoggerHandler.logError( this.device.macAddr, "decode failed: status = %d", packet_data.status );
        }

    }

    /**
     * Combines the scan sub-type with a mode flag. Connect-mode devices OR in 0x60 and all others
     * 0xe0, so sub-type 1 gives 0x61 or 0xe1.
     */
    private int getDeviceType() {
        if (this.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            return this.scanInfo.deviceSubType | 0x60;
        } else {
            return this.scanInfo.deviceSubType | 0xe0;
        }
    }

    /**
     * Any Bluetooth adapter state change ends the worker.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        this.postWorkerOver();
    }

    /**
     * On connect, this starts service discovery. Any other state stops the delay timer, clears the
     * stabilized flag and ends the worker, then posts a disconnected event with no payload.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception error) {
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            this.discoverServices();
        } else {
            if (this._delayTimer != null) {
                this._delayTimer.stop();
                this._delayTimer = null;
            }
            this._bStabilized = false;
            this.postWorkerOver();
            this.postWorkerEvent( ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null );
        }
    }

    /**
     * Cancels the connection on an error or a null service list; otherwise it discovers
     * characteristics of the command service only.
     */
    @Override
    public void onDiscoverServices(List<String> services, Exception error) {
        if (error != null || services == null) {
            this.cancelConnect();
        } else {
            this.discoverCharacteristics( SERVICE_UUID );
        }
    }

    /**
     * An error cancels the connection, and results for other services are ignored. For the command
     * service, it enables notifications on FFF4 and sends the initial info update with mode 0 and
     * parameter 0. Only then does it mark the worker connected and post the connected event.
     */
    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception error) {
        if (error != null) {
            this.cancelConnect();
            return;
        }
        if (service.equalsIgnoreCase( SERVICE_UUID )) {
            for (ICBleCharacteristicModel p : characteristics) {
                if (p.characteristic.equalsIgnoreCase( CHARACTERISTICS_WRITE_UUID )
                        && (p.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                    break;
                }
            }
            this.setNotify( true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID );
            this.updateInfo( 0, 0 );
            this._isConnected = true;
            this.postWorkerEvent( ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null );
        }
    }

    /**
     * Defers entirely to the base class.
     */
    @Override
    public void onUpdateNotificationState(String serviceUUID, ICBleCharacteristicModel model, Exception error) {
        super.onUpdateNotificationState( serviceUUID, model, error );
    }


    /**
     * Parses only bytes from the command service. Each chunk goes to the codec's addData with node
     * id 0xffff, which returns the packet state passed to handlePacketData.
     */
    @Override
    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel model, Exception error) {
        if (serviceUUID.equalsIgnoreCase( SERVICE_UUID )) {
            HashMap<String, Object> param = new HashMap<>();
            param.put( "nodeId", 0xffff );
            ICBleProtocolPacketData packet_data = this._protocolHandler.addData( data, param );
            this.handlePacketData( packet_data, model.characteristic );
        }
    }

    /**
     * Fails every command while not connected. Broadcast devices answer not-supported for every
     * command. A user-info setting stores a clone whose weight feeds the calorie calculation, but
     * its feedback is still not-supported because it matches none of the command branches.
     */
    @Override
    public void onSettingCmdEvent(Integer event, ICSettingPublishEvent.ICSettingPublishCode cmd, Object data) {
        if (!this._isConnected) {
            this.postFeedBackSettingEvent( event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed );
            return;
        }
        if (cmd == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo) {
            this.push_type = 1;
            this.userInfo = ((ICUserInfo) data).clone();
        }

        if (this.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.postFeedBackSettingEvent( event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport );
        } else {
            if (cmd == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipMode) {
                Map map = (Map) data;
                int type = (Integer) map.get( "type" );
                // Type 0 reads mode and setting directly from the map. Any other type reads an
                // ICSkipParam under "ext" and reports failure when it is absent.
                if (type == 0) {
                    ICConstant.ICSkipMode mode = (ICConstant.ICSkipMode) map.get( "mode" );
                    int time = (Integer) map.get( "setting" );
                    // Sends the mode's ordinal plus one, so the first constant goes out as 1; the
                    // decode switches read codes 1, 2 and 3 back as freedom, timing and count.
                    this.updateInfo( mode.ordinal() + 1, time );
                } else {
                    ICSkipParam param = (ICSkipParam) map.get( "ext" );
                    if (param == null) {
                        this.postFeedBackSettingEvent( event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed );
                        return;
                    }
                    this.updateInfo( param.mode.ordinal() + 1, param.param );
                }
                // Success is reported once the command is written, not when the station replies.
                this.postFeedBackSettingEvent( event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess );
            } else if (cmd == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipStop) {

                Map map = (Map) data;
                // The node id is taken from the "type" key.
                int nodeId = (Integer) map.get( "type" );
                this.stopSkip( nodeId );
                this.postFeedBackSettingEvent( event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess );
            } else if (cmd == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeQueryNode) {

                this.queryNode();
                this.postFeedBackSettingEvent( event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess );
            } else if (cmd == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeStName) {

                Map map = (Map) data;
                String name = (String) map.get( "name" );
                this.changeName( name, 0xffff, 0xffff );
                this.postFeedBackSettingEvent( event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess );
            } else if (cmd == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeBindDevice) {

                Map map = (Map) data;
                int st_no = (Integer) map.get( "st_no" );
                this.bindDevice( 0xffff, 0xffff, st_no );
                this.postFeedBackSettingEvent( event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess );
            } else {
                this.postFeedBackSettingEvent( event, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport );
            }
        }
    }


    /**
     * Each write result, with or without an error, advances the write queue.
     */
    @Override
    public void onWriteResult(String serviceUUID, ICBleCharacteristicModel model, Exception error) {
        this.writeNext();
    }


    /**
     * In broadcast mode this only stops scanning and ends the worker. A connected device first
     * turns notifications off, then waits 150 ms on the calling thread before the base stop. An
     * interrupt only prints the stack trace, and stop continues.
     */
    @Override
    public void stop() {
        if (this.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.bStop = true;
            this.stopScan();
            this.postWorkerOver();
        } else {
            if (this.state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                this.setNotify( false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID );
            }
            try {
                Thread.sleep( 150 );
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            super.stop();
        }

    }
}
