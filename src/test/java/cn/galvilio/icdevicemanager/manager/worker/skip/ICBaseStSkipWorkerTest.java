/*
 * Robolectric tests that drive an ICBaseStSkipWorker through the Station harness. Station builds
 * the worker the way an app would and answers its GATT connection. It decodes every frame the
 * worker writes into the written list, records posted events in events, and records setting
 * answers in answers keyed by event id. Each test works on its own Station, so these lists start
 * empty apart from what connecting adds. FAILED, NOT_SUPPORTED, SUCCESS and skipParam are shared
 * with ICBaseStationWorkerTest.
 */
package cn.galvilio.icdevicemanager.manager.worker.skip;

import static cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseStationWorkerTest.FAILED;
import static cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseStationWorkerTest.NOT_SUPPORTED;
import static cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseStationWorkerTest.SUCCESS;
import static cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseStationWorkerTest.skipParam;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent.ICSettingPublishCode;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ICBaseStSkipWorkerTest {

    /**
     * Builds the default station (name "JR_1A", connect type, subType 2, scan nodeId 0) and
     * connects it with FFF1 as the write characteristic, so only FFF1 and FFF4 are offered under
     * FFC0.
     */
    private static Station connected() {
        return new Station(new ICBaseStSkipWorker()).connect(Station.FFF1);
    }

    @Test
    public void connectTurnsNotificationsOnAndSendsTheTimeWithTheNodeIdOfTheName() {
        Station station = connected();

        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, station.descriptorWrites.get(0));
        // The expected nodeId 26 is hex 1A, the suffix of the name "JR_1A"; the scan nodeId is 0,
        // so the worker must take the id from the name.
        assertEquals(Arrays.asList(0xC1, 0x62, 26), Station.entries(station.written.get(0), "code", "device_type", "nodeId"));
        // The written time may differ from the current timestamp by up to 5, which allows for time
        // passing between the write and the check.
        assertEquals(ICCommon.getTimestamp(), (Integer) station.written.get(0).get("time"), 5);
        // Connecting posts exactly one Connected event, and its data is null.
        assertEquals(Arrays.asList((Object) null), station.events(ICWUploadEventType.ICWUploadEventTypeConnected));
    }

    @Test
    public void settingsWriteTheirCommandsWithTheWorkersNodeId() {
        Station station = new Station(new ICBaseStSkipWorker());
        station.setting(1, ICSettingPublishCode.ICSettingPublishCodeQueryNode, null);
        // A setting sent before any connection is answered FAILED.
        assertEquals(FAILED, station.answers.get(1));
        station.connect(Station.FFF1);
        // Clearing here drops the time frame written on connect, so indices 0 to 5 of written
        // match events 2 to 7 in order.
        station.written.clear();

        station.setting(2, ICSettingPublishCode.ICSettingPublishCodeSetSkipMode,
                Station.map("type", 0, "mode", ICConstant.ICSkipMode.ICSkipModeFreedom, "setting", 0));
        station.setting(3, ICSettingPublishCode.ICSettingPublishCodeSetSkipMode,
                Station.map("type", 1, "ext", skipParam(ICConstant.ICSkipMode.ICSkipModeTiming, 30)));
        station.setting(4, ICSettingPublishCode.ICSettingPublishCodeSetSkipStop, Station.map("type", 2));
        station.setting(5, ICSettingPublishCode.ICSettingPublishCodeQueryNode, null);
        station.setting(6, ICSettingPublishCode.ICSettingPublishCodeChangeStName, Station.map("name", "Hall"));
        station.setting(7, ICSettingPublishCode.ICSettingPublishCodeBindDevice, Station.map("dstId", 7, "st_no", 3));

        List<Map<String, Object>> w = station.written;
        assertEquals(Arrays.asList(0xC0, 0xC0, 0xC2, 0xE1, 0xC4, 0xC5), Station.codes(w));
        // Freedom mode with type 0 is written as mode 1 with send_interval 10; the Timing mode
        // from skipParam is written as mode 2 with its 30 as param.
        assertEquals(Arrays.asList(1, 0, 10), Station.entries(w.get(0), "mode", "param", "send_interval"));
        assertEquals(Arrays.asList(2, 30), Station.entries(w.get(1), "mode", "param"));
        assertEquals(Arrays.asList(96, 2), Station.entries(w.get(2), "device_type", "type"));
        assertEquals(Arrays.asList(0x62, 1), Station.entries(w.get(3), "device_type", "type"));
        // Both srcId and dstId carry the worker's own node id 26, taken from the name.
        assertEquals(Arrays.asList("Hall", 26, 26), Station.entries(w.get(4), "name", "srcId", "dstId"));
        assertEquals(Arrays.asList(26, 7, 3), Station.entries(w.get(5), "srcId", "dstId", "st_no"));
        for (int eventId = 2; eventId <= 7; eventId++) {
            assertEquals(SUCCESS, station.answers.get(eventId));
        }

        // Type 1 without an "ext" entry is answered FAILED, and ExitNet is answered NOT_SUPPORTED;
        // neither writes a frame, so written still holds six.
        station.setting(8, ICSettingPublishCode.ICSettingPublishCodeSetSkipMode, Station.map("type", 1));
        assertEquals(FAILED, station.answers.get(8));
        station.setting(9, ICSettingPublishCode.ICSettingPublishCodeExitNet, null);
        assertEquals(NOT_SUPPORTED, station.answers.get(9));
        assertEquals(6, w.size());
    }

    @Test
    public void broadcastModeSupportsNoSetting() {
        Station station = new Station(new ICBaseStSkipWorker(), "JR_02", ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast, 2, 0);
        // In broadcast mode the Connected event is posted even though connect() is never called
        // and no GATT answers.
        assertEquals(1, station.events(ICWUploadEventType.ICWUploadEventTypeConnected).size());

        station.setting(1, ICSettingPublishCode.ICSettingPublishCodeSetSkipStop, Station.map("type", 2));
        assertEquals(NOT_SUPPORTED, station.answers.get(1));
    }

    @Test
    public void progressAndResultArePostedAndTheResultAcknowledged() {
        Station station = connected();
        station.events.clear();
        station.written.clear();

        // A progress frame with mode 0 posts nothing, while the same frame with mode 1 posts live
        // data.
        station.send(0xF5, 26, "mode", 0, "param", 0, "count_time", 10, "count", 20, "freq_count", 1, "battery", 50);
        assertTrue(station.events.isEmpty());
        station.send(0xF5, 26, "mode", 1, "param", 0, "count_time", 60, "count", 120, "freq_count", 1, "battery", 50);
        ICSkipData live = (ICSkipData) station.lastEvent();
        assertEquals(Arrays.asList(120, 60, 50, 1), Arrays.asList(live.skip_count, live.elapsed_time, live.battery, live.freq_count));
        // The expected 14 calories rest on the weight of 70.9 that Station gives the worker; the
        // delta is 0, so the value must match exactly.
        assertEquals(14, live.calories_burned, 0);
        assertFalse(live.isStabilized);

        // Reused below in a batch, so both sends carry identical result entries.
        Object[] resultEntries = {"mode", 2, "param", 60, "count_time", 60, "time", 1700000000, "count", 130, "avg", 130, "fast", 140, "freq_count", 2};
        station.send(0xF6, 26, resultEntries);
        ICSkipData result = (ICSkipData) station.lastEvent();
        assertTrue(result.isStabilized);
        assertEquals(Arrays.asList(130, 140, 1700000000), Arrays.asList(result.skip_count, result.fastest_freq, result.time));
        // The acknowledgement is an 0xA1 frame. Its opcode 246 is 0xF6, the code of the result it
        // answers, and it echoes nodeId 26.
        assertEquals(Arrays.asList(0xA1, 225, 246, 26, 1), Station.entries(station.lastWritten(), "code", "cmd", "opcode", "nodeId", "success"));

        // An idle progress before it in the same notification leaves it handled.
        station.events.clear();
        // The batch goes straight to handlePacketData as one notification on FFF4, bypassing
        // sendPacket's one-packet-at-a-time path.
        station.written.clear();
        ((ICBaseStSkipWorker) station.worker).handlePacketData(Station.batch(
                station.frame(0xF5, 26, "mode", 0, "param", 0, "count_time", 10, "count", 20, "freq_count", 1, "battery", 50),
                station.frame(0xF6, 26, resultEntries)), Station.FFF4.toString());
        assertTrue(((ICSkipData) station.lastEvent()).isStabilized);
        // Only the result is acknowledged, so exactly one frame is written for the whole batch.
        assertEquals(1, station.written.size());
    }

    @Test
    public void resultsWithDurationsAndHistoryBecomeFrequencySegments() {
        Station station = connected();
        station.written.clear();
        // The durations list is read in pairs of duration and skip_count: (20, 40) and (28, 60)
        // give two frequency segments.
        Object[] result = {"mode", 3, "param", 100, "count_time", 50, "time", 1700000000, "realTime", 48, "count", 100,
                "avg", 120, "fast", 150, "freq_count", 2, "mostJump", 60, "mostJumpTime", 30, "durations", Arrays.asList(20, 40, 28, 60)};

        station.send(249, 26, result);
        ICSkipData data = (ICSkipData) station.lastEvent();
        assertEquals(ICWUploadEventType.ICWUploadEventTypeUploadData, station.events.get(station.events.size() - 1)[0]);
        // mostJump becomes most_jump, realTime becomes actual_time, and count_time becomes
        // elapsed_time.
        assertEquals(Arrays.asList(60, 48, 50), Arrays.asList(data.most_jump, data.actual_time, data.elapsed_time));
        assertEquals(Arrays.asList(20, 40, 28, 60), Arrays.asList(data.freqs.get(0).duration, data.freqs.get(0).skip_count,
                data.freqs.get(1).duration, data.freqs.get(1).skip_count));
        // A code-249 result is acknowledged with opcode 248 and success 3.
        assertEquals(Arrays.asList(225, 248, 26, 3), Station.entries(station.lastWritten(), "cmd", "opcode", "nodeId", "success"));

        station.send(248, 26, result);
        // The same entries under code 248 are posted as history data instead of live data, with
        // the same two segments and the same acknowledgement.
        assertEquals(ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, station.events.get(station.events.size() - 1)[0]);
        assertEquals(2, ((ICSkipData) station.lastEvent()).freqs.size());
        assertEquals(Arrays.asList(225, 248, 26, 3), Station.entries(station.lastWritten(), "cmd", "opcode", "nodeId", "success"));
        // Each of the two results wrote exactly one acknowledgement.
        assertEquals(2, station.written.size());
    }

    @Test
    public void nodeAndBatteryReportsArePosted() {
        Station station = connected();
        station.events.clear();

        // A node list posts Connected for each listed node; 0xF4 posts Disconnected and 0xF1 posts
        // Connected for the node in the frame.
        station.send(0xFF, 26, "nodes", Arrays.asList(Station.map("nodeId", 4)));
        station.send(0xF4, 4);
        station.send(0xF1, 5);
        station.send(0xF7, 5, "battery", 30);

        assertEquals(Arrays.asList(Station.map("nodeId", 4), Station.map("nodeId", 5)), station.events(ICWUploadEventType.ICWUploadEventTypeConnected));
        assertEquals(Arrays.asList(Station.map("nodeId", 4)), station.events(ICWUploadEventType.ICWUploadEventTypeDisConnected));
        // A battery report is posted as a map with type 65311 and the reporting node's id and
        // battery.
        assertEquals(Station.map("type", 65311, "nodeId", 5, "battery", 30), station.lastEvent());
    }

    @Test
    public void stopADisconnectByTheStationAndBluetoothOffEndTheWorker() {
        // assertEnds runs three freshly connected stations: one ended by stop(), one by a remote
        // disconnect, and one by Bluetooth being switched off. Each must report onWorkerOver
        // exactly once.
        Station.assertEnds(ICBaseStSkipWorkerTest::connected);
    }
}
