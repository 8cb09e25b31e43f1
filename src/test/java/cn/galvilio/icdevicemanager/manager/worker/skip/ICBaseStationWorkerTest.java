package cn.galvilio.icdevicemanager.manager.worker.skip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent.ICSettingPublishCode;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ICBaseStationWorkerTest {
    /**
     * Short names for the callback codes, which ICBaseStSkipWorkerTest imports statically.
     */
    static final ICConstant.ICSettingCallBackCode SUCCESS = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
    static final ICConstant.ICSettingCallBackCode FAILED = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
    static final ICConstant.ICSettingCallBackCode NOT_SUPPORTED = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport;

    /**
     * Builds the "ext" that a SetSkipMode of type 1 needs.
     */
    static ICSkipParam skipParam(ICConstant.ICSkipMode mode, int param) {
        ICSkipParam skipParam = new ICSkipParam();
        skipParam.mode = mode;
        skipParam.param = param;
        return skipParam;
    }

    /**
     * The default station, connected with FFF1 offered for writing.
     */
    private static Station connected() {
        return new Station(new ICBaseStationWorker()).connect(Station.FFF1);
    }

    @Test
    public void connectTurnsNotificationsOnSendsTheFirstInfoAndIsConnected() {
        Station station = connected();

        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, station.descriptorWrites.get(0));
        Map<String, Object> info = station.written.get(0);
        assertEquals(0xC0, info.get("code"));
        assertEquals(0, info.get("mode"));
        assertEquals(0, info.get("param"));
        assertEquals(10, info.get("send_interval"));
        // Subtype 2 ORed with 0x60 gives 0x62.
        assertEquals(2 | 0x60, info.get("device_type"));
        assertEquals(Arrays.asList((Object) null), station.events(ICWUploadEventType.ICWUploadEventTypeConnected));
    }

    @Test
    public void broadcastModeIsConnectedAtOnceScansAndSupportsNoSetting() {
        // In broadcast mode the worker scans instead of connecting, and reports connected during
        // initWorker.
        Station station = new Station(new ICBaseStationWorker(), "tmts", ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast, 2, 0);

        assertEquals(1, station.events(ICWUploadEventType.ICWUploadEventTypeConnected).size());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
        station.setting(1, ICSettingPublishCode.ICSettingPublishCodeQueryNode, null);
        assertEquals(NOT_SUPPORTED, station.answers.get(1));

        // stop() ends the scan and reports the worker over exactly once.
        station.worker.stop();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertEquals(1, station.over);
    }

    @Test
    public void settingsWriteTheirCommandsAndAnswer() {
        Station station = new Station(new ICBaseStationWorker());
        station.setting(1, ICSettingPublishCode.ICSettingPublishCodeQueryNode, null);
        assertEquals(FAILED, station.answers.get(1));
        station.connect(Station.FFF1);
        station.written.clear();

        station.setting(2, ICSettingPublishCode.ICSettingPublishCodeSetSkipMode,
                Station.map("type", 0, "mode", ICConstant.ICSkipMode.ICSkipModeTiming, "setting", 60));
        station.setting(3, ICSettingPublishCode.ICSettingPublishCodeSetSkipMode,
                Station.map("type", 1, "ext", skipParam(ICConstant.ICSkipMode.ICSkipModeCount, 200)));
        station.setting(4, ICSettingPublishCode.ICSettingPublishCodeSetSkipStop, Station.map("type", 5));
        station.setting(5, ICSettingPublishCode.ICSettingPublishCodeQueryNode, null);
        station.setting(6, ICSettingPublishCode.ICSettingPublishCodeChangeStName, Station.map("name", "Gym"));
        station.setting(7, ICSettingPublishCode.ICSettingPublishCodeBindDevice, Station.map("st_no", 9));

        List<Map<String, Object>> w = station.written;
        assertEquals(Arrays.asList(0xC0, 0xC0, 0xC2, 0xE1, 0xC4, 0xC5), Station.codes(w));
        assertEquals(Arrays.asList(2, 60, 3, 200), Arrays.asList(w.get(0).get("mode"), w.get(0).get("param"), w.get(1).get("mode"), w.get(1).get("param")));
        // The stop frame carries 0x60 and the setting's own type 5.
        assertEquals(Arrays.asList(0x60, 5), Arrays.asList(w.get(2).get("device_type"), w.get(2).get("type")));
        assertEquals(Arrays.asList(0x62, 1), Arrays.asList(w.get(3).get("device_type"), w.get(3).get("type")));
        // This worker sends name and bind frames from and to 0xffff, not from a node id.
        assertEquals(Arrays.asList("Gym", 0xffff, 0xffff), Arrays.asList(w.get(4).get("name"), w.get(4).get("srcId"), w.get(4).get("dstId")));
        assertEquals(Arrays.asList(9, 0xffff, 0xffff), Arrays.asList(w.get(5).get("st_no"), w.get(5).get("srcId"), w.get(5).get("dstId")));
        for (int eventId = 2; eventId <= 7; eventId++) {
            assertEquals(SUCCESS, station.answers.get(eventId));
        }

        ICUserInfo user = new ICUserInfo();
        user.weight = 50;
        // SetUserInfo replaces the weight that later calorie figures use.
        station.setting(8, ICSettingPublishCode.ICSettingPublishCodeSetUserInfo, user);
        assertEquals(50, station.worker.userInfo.weight, 0);
        station.setting(9, ICSettingPublishCode.ICSettingPublishCodeExitNet, null);
        assertEquals(NOT_SUPPORTED, station.answers.get(9));
    }

    @Test
    public void skipModeOfTypeOneNeedsItsSkipParam() {
        Station station = connected();
        station.written.clear();

        station.setting(1, ICSettingPublishCode.ICSettingPublishCodeSetSkipMode, Station.map("type", 1));

        assertEquals(FAILED, station.answers.get(1));
        // The failed setting writes no frame.
        assertTrue(station.written.isEmpty());
    }

    @Test
    public void progressIsPostedLiveWithCaloriesFromTheWeight() {
        Station station = connected();

        // A mode 0 progress posts nothing, so only the Connected event from connect() is there.
        station.send(0xF5, 3, "mode", 0, "param", 60, "count_time", 60, "count", 100, "freq_count", 5, "battery", 80);
        assertEquals(1, station.events.size());
        station.send(0xF5, 3, "mode", 2, "param", 60, "count_time", 60, "count", 100, "freq_count", 5, "battery", 80);

        ICSkipData data = (ICSkipData) station.lastEvent();
        assertEquals(ICConstant.ICSkipMode.ICSkipModeTiming, data.mode);
        // "param" becomes setting and "count_time" becomes elapsed_time.
        assertEquals(Arrays.asList(3, 100, 60, 60, 80, 5), Arrays.asList(data.nodeId, data.skip_count, data.elapsed_time, data.setting, data.battery, data.freq_count));
        // With the weight 70.9 and 100 jumps in 60, these are 14 and 840.
        assertEquals(14, data.calories_burned, 0);
        assertEquals(840, data.fat_burn_efficiency, 0);
        assertFalse(data.isStabilized);
    }

    @Test
    public void resultIsPostedStabilizedAndAcknowledged() {
        Station station = connected();
        station.written.clear();

        // The compact "mac" comes out colon-separated as nodeMac.
        Object[] result = {"mode", 3, "param", 100, "count_time", 45, "time", 1700000000, "count", 100,
                "avg", 130, "fast", 150, "freq_count", 2, "mac", "AABBCCDDEEFF"};
        station.send(0xF6, 3, result);

        ICSkipData data = (ICSkipData) station.lastEvent();
        assertTrue(data.isStabilized);
        assertEquals("AA:BB:CC:DD:EE:FF", data.nodeMac);
        assertEquals(ICConstant.ICSkipMode.ICSkipModeCount, data.mode);
        assertEquals(Arrays.asList(100, 130, 150, 1700000000), Arrays.asList(data.skip_count, data.avg_freq, data.fastest_freq, data.time));
        Map<String, Object> ack = station.written.get(0);
        assertEquals(Arrays.asList(0xA1, 225, 246, 3, 1), Arrays.asList(ack.get("code"), ack.get("cmd"), ack.get("opcode"), ack.get("nodeId"), ack.get("success")));

        // An idle progress and a node state before it in the same notification leave it handled.
        station.events.clear();
        ((ICBaseStationWorker) station.worker).handlePacketData(Station.batch(
                station.frame(0xF5, 3, "mode", 0, "param", 60, "count_time", 60, "count", 100, "freq_count", 5, "battery", 80),
                station.frame(0xF7, 3, "battery", -1, "state", 2), station.frame(0xF6, 3, result)), Station.FFF4.toString());
        // The idle progress posts nothing, so only the node state and the result are posted.
        assertEquals(2, station.events.size());
        assertTrue(((ICSkipData) station.lastEvent()).isStabilized);
        // Nothing was cleared, so this counts the first acknowledgement and the new one.
        assertEquals(2, station.written.size());
    }

    @Test
    public void nodeAndBatteryReportsArePosted() {
        Station station = connected();
        station.events.clear();

        // A 0xFF report posts Connected for each node it lists.
        station.send(0xFF, 0, "nodes", Arrays.asList(Station.map("nodeId", 4), Station.map("nodeId", 5)));
        station.send(0xF4, 4);
        station.send(0xF1, 6);
        station.send(0xF7, 6, "battery", 70);
        // A battery of -1 with a state posts a state event instead of a battery event.
        station.send(0xF7, 6, "battery", -1, "state", 2);

        List<Object> connected = station.events(ICWUploadEventType.ICWUploadEventTypeConnected);
        assertEquals(Arrays.asList(Station.map("nodeId", 4), Station.map("nodeId", 5), Station.map("nodeId", 6)), connected);
        assertEquals(Arrays.asList(Station.map("nodeId", 4)), station.events(ICWUploadEventType.ICWUploadEventTypeDisConnected));
        assertEquals(Arrays.asList(Station.map("type", 65327, "nodeId", 6, "battery", 70),
                        Station.map("type", 1048577, "data", Station.map("nodeId", 6, "state", 2))),
                station.events(ICWUploadEventType.ICWUploadEventTypeUploadData));
    }

    @Test
    public void aSplitFrameIsDecodedOnceCompleteAndACorruptOneIsDropped() {
        Station station = connected();
        station.events.clear();
        List<byte[]> packets = station.frame(0xF7, 6, "battery", 70);
        // The test needs a frame that the codec splits over more than one packet.
        assertTrue(packets.size() > 1);

        station.sendPacket(packets.get(0));
        // One packet of a frame alone posts nothing.
        assertTrue(station.events.isEmpty());
        for (byte[] packet : packets.subList(1, packets.size())) {
            station.sendPacket(packet);
        }
        assertEquals(1, station.events.size());

        byte[] corrupt = packets.get(0).clone();
        // A changed first byte makes the codec report status 2, and the frame is dropped.
        corrupt[0] = 0x11;
        station.sendPacket(corrupt);
        assertEquals(1, station.events.size());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Station.MAC);
        // The failure is logged as an error under the device's MAC, and no event is posted.
        assertEquals(Log.ERROR, logs.get(logs.size() - 1).type);
        assertEquals("decode failed: status = 2", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void stopADisconnectByTheStationAndBluetoothOffEndTheWorker() {
        Station.assertEnds(ICBaseStationWorkerTest::connected);
    }
}
