/*
 * Drives ICBaseStHWSkipWorker through the same Station harness, always offering FFF1, and provides
 * the user-info and bind-id helpers that the three-in-one tests reuse. The tests check that
 * connecting enables notifications and posts the station and node 1. They check that each setting
 * writes its command frames and answer, and that binding and root settings go to both 0 and 0xffff
 * while the node id is unknown. Further tests check that nick names are written for node 1 as
 * 0xffff with byte-sized fields, and how user-info frames are read back. They also check how
 * progress, result, node, nickname and battery reports are posted.
 */
package cn.galvilio.icdevicemanager.manager.worker.skip;

import static cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseStationWorkerTest.FAILED;
import static cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseStationWorkerTest.NOT_SUPPORTED;
import static cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseStationWorkerTest.SUCCESS;
import static cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseStationWorkerTest.skipParam;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent.ICSettingPublishCode;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ICBaseStHWSkipWorkerTest {

    private static Station connected(int nodeId) {
        // nodeId is the id the worker is built with; the tests treat 0 and 0xffff as unknown.
        return new Station(new ICBaseStHWSkipWorker(), "HW", ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect, 2, nodeId).connect(Station.FFF1);
    }

    /** A user-info record as the station keeps it: node id, info length, name, head, class, grade, student number. */
    static byte[] record(int nodeId, String name, int head, int sclass, int grade, int studentNo) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits, so this line and the next put the node id in
        // little-endian order.
        out.write(nodeId);
        out.write(nodeId >> 8);
        // The info length is the name's byte count plus 8. For "Amy" it is 11, and the whole
        // record is 2 + 1 + 3 + 3 + 4 = 13 bytes.
        out.write(text.length + 8);
        out.writeBytes(text);
        out.write(head);
        out.write(sclass);
        out.write(grade);
        for (int i = 0; i < 4; i++) {
            // Student number as four little-endian bytes: 12345 is 0x3039, giving 39 30 00 00.
            out.write(studentNo >> (8 * i));
        }
        return out.toByteArray();
    }

    /** The frame read back: a 2-byte little-endian length, then the records. */
    static byte[] userInfoFrame(int length, byte[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The length is taken as given rather than summed, so a test can declare more bytes than
        // follow.
        out.write(length);
        out.write(length >> 8);
        for (byte[] record : records) {
            out.writeBytes(record);
        }
        return out.toByteArray();
    }

    /** Reads the user info that the station holds in the write characteristic; gives what was posted. */
    static List<Object> readUserInfo(Station station, int eventId, byte[] frame) {
        // The frame must be in the characteristic before the read is requested.
        station.write.setValue(frame);
        // Clearing first leaves only what this read posts.
        station.events.clear();
        station.setting(eventId, ICSettingPublishCode.ICSettingPublishCodeReadUserInfo, null);
        return station.events(ICWUploadEventType.ICWUploadEventTypeUploadData);
    }

    static Map<String, Object> user(int nodeId, String name, int head, int sclass, int grade, int studentNo) {
        // A posted user uses type 0xf9 and the key student_no, while the nickname setting takes
        // studentNo.
        return Station.map("type", 0xf9, "nodeId", nodeId, "nickName", name, "headType", head, "class", sclass, "grade", grade, "student_no", studentNo);
    }

    @Test
    public void connectTurnsNotificationsOnAndConnectsTheStationAndNodeOne() {
        Station station = connected(0);

        // Notifications are switched on by the first descriptor write.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, station.descriptorWrites.get(0));
        // The station connects with no data, then node 1.
        assertEquals(Arrays.asList(null, Station.map("nodeId", 1)), station.events(ICWUploadEventType.ICWUploadEventTypeConnected));
        // Connecting writes no command frame.
        assertTrue(station.written.isEmpty());
    }

    @Test
    public void settingsWriteTheirCommands() {
        Station station = new Station(new ICBaseStHWSkipWorker(), "HW", ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect, 2, 0);
        // Before connect the query cannot be written and is answered FAILED.
        station.setting(1, ICSettingPublishCode.ICSettingPublishCodeQueryNode, null);
        assertEquals(FAILED, station.answers.get(1));
        station.connect(Station.FFF1);
        ICSkipParam param = skipParam(ICConstant.ICSkipMode.ICSkipModeTiming, 90);
        // matchMode is changed so that the ext values can be told apart from those of setting 2.
        param.matchMode = 2;

        station.setting(2, ICSettingPublishCode.ICSettingPublishCodeSetSkipMode,
                Station.map("type", 0, "mode", ICConstant.ICSkipMode.ICSkipModeCount, "setting", 50, "matchMode", 1));
        station.setting(3, ICSettingPublishCode.ICSettingPublishCodeSetSkipMode, Station.map("type", 1, "ext", param));
        station.setting(4, ICSettingPublishCode.ICSettingPublishCodeSetSkipStop, Station.map("type", 1));
        station.setting(5, ICSettingPublishCode.ICSettingPublishCodeSetSkipStop, Station.map("type", 2, "param", param));
        station.setting(6, ICSettingPublishCode.ICSettingPublishCodeQueryNode, null);
        station.setting(7, ICSettingPublishCode.ICSettingPublishCodeChangeStName, Station.map("name", "Court"));
        station.setting(8, ICSettingPublishCode.ICSettingPublishCodeChangeNodes, Station.map("nodeIds", Arrays.asList(3, 4)));
        station.setting(9, ICSettingPublishCode.ICSettingPublishCodeExitNet, Station.map());
        station.setting(10, ICSettingPublishCode.ICSettingPublishCodeSetClientNode, null);

        List<Map<String, Object>> w = station.written;
        // Nine settings give ten frames. These are 0xC0 twice for skip mode and 0xC2 twice for
        // stop, then the query, name, nodes and exit frames, and 0xC6 twice for the client node,
        // once to 0 and once to 0xffff.
        assertEquals(Arrays.asList(0xC0, 0xC0, 0xC2, 0xC2, 0xE1, 0xC4, 0xC9, 0xC8, 0xC6, 0xC6), Station.codes(w));
        // Count mode is sent as its ordinal plus one, 2 + 1 = 3, with the setting 50 as param.
        assertEquals(Arrays.asList(3, 50, 1), Station.entries(w.get(0), "mode", "param", "matchMode"));
        // From ext: Timing is sent as 1 + 1 = 2, with param 90 and matchMode 2.
        assertEquals(Arrays.asList(2, 90, 2), Station.entries(w.get(1), "mode", "param", "matchMode"));
        // Stop type 1 zeroes mode, param and matchMode.
        assertEquals(Arrays.asList(1, 0, 0, 0), Station.entries(w.get(2), "type", "mode", "param", "matchMode"));
        // Stop type 2 copies them from param.
        assertEquals(Arrays.asList(2, 2, 90, 2), Station.entries(w.get(3), "type", "mode", "param", "matchMode"));
        // The station name frame goes from and to 0xffff.
        assertEquals(Arrays.asList("Court", 0xffff, 0xffff), Station.entries(w.get(5), "name", "srcId", "dstId"));
        assertEquals(Arrays.asList(3, 4), w.get(6).get("nodeIds"));
        // The client-node frames go to 0 and then to 0xffff.
        assertEquals(Arrays.asList(0xfe, 0), Station.entries(w.get(8), "type", "nodeId"));
        assertEquals(Arrays.asList(0xfe, 0xffff), Station.entries(w.get(9), "type", "nodeId"));
        for (int eventId = 2; eventId <= 10; eventId++) {
            assertEquals(SUCCESS, station.answers.get(eventId));
        }

        station.setting(11, ICSettingPublishCode.ICSettingPublishCodeSetSkipStop, Station.map("type", 2));
        // Stop type 2 without a param fails.
        assertEquals(FAILED, station.answers.get(11));
        station.setting(12, ICSettingPublishCode.ICSettingPublishCodeBindHRDevice, Station.map());
        // Heart-rate binding is not supported by this worker.
        assertEquals(NOT_SUPPORTED, station.answers.get(12));
        // Still ten frames, so neither refused setting wrote anything.
        assertEquals(10, w.size());
    }

    @Test
    public void bindingAndRootGoToBothIdsWhileTheNodeIdIsUnknown() {
        Station known = connected(5);
        known.setting(1, ICSettingPublishCode.ICSettingPublishCodeBindDevice, Station.map("dstId", 8, "st_no", 2));
        // A known node id is the only bind source.
        assertEquals(Arrays.asList(Arrays.asList(5, 8, 2)), srcDstStNo(known));

        for (int unknown : new int[]{0, 0xffff}) {
            Station station = connected(unknown);
            station.setting(1, ICSettingPublishCode.ICSettingPublishCodeBindDevice, Station.map("dstId", 8, "st_no", 2));
            // An unknown id binds from both 0 and 0xffff, in that order.
            assertEquals(Arrays.asList(Arrays.asList(0, 8, 2), Arrays.asList(0xffff, 8, 2)), srcDstStNo(station));
            station.written.clear();

            station.setting(2, ICSettingPublishCode.ICSettingPublishCodeSetRootNode, Station.map("matchMode", 1));
            // The root setting writes one 0xC6 and two 0xC2 for each id, and is answered once.
            assertEquals(Arrays.asList(0xC6, 0xC2, 0xC2, 0xC6, 0xC2, 0xC2), Station.codes(station.written));
            assertEquals(Arrays.asList(0xff, 0, 1), Station.entries(station.written.get(0), "type", "nodeId", "matchMode"));
            assertEquals(Arrays.asList(0xff, 0xffff, 1), Station.entries(station.written.get(3), "type", "nodeId", "matchMode"));
            assertEquals(Arrays.asList(2, 1, 60, 0), Station.entries(station.written.get(1), "type", "mode", "param", "matchMode"));
            assertEquals(SUCCESS, station.answers.get(2));
        }
    }

    /**
     * Gives srcId, dstId and st_no of each 0xC5 frame written, in write order.
     */
    static List<Object> srcDstStNo(Station station) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> frame : station.written(0xC5)) {
            ids.add(Station.entries(frame, "srcId", "dstId", "st_no"));
        }
        return ids;
    }

    @Test
    public void nickNamesAreWrittenForNodeOneAsTheStationAndLimitedToAByte() {
        Station station = connected(0);

        station.setting(1, ICSettingPublishCode.ICSettingPublishCodeChangeNickName,
                Station.map("nodeId", 1, "nickname", "Amy", "headType", 2, "class", 3, "grade", 4, "studentNo", 1234));
        // Node 1 is written as 0xffff.
        assertEquals(Arrays.asList(0xC3, 0xffff, "Amy", 2, 3, 4, 1234),
                Station.entries(station.lastWritten(), "code", "nodeId", "nickname", "headType", "class", "grade", "student_no"));
        assertEquals(SUCCESS, station.answers.get(1));

        station.setting(2, ICSettingPublishCode.ICSettingPublishCodeChangeNickName,
                Station.map("nodeId", 2, "nickname", "Bo", "headType", 2, "class", 256, "grade", 4, "studentNo", 1));
        station.setting(3, ICSettingPublishCode.ICSettingPublishCodeChangeNickName,
                Station.map("nodeId", 2, "nickname", "Bo", "headType", 2, "class", 3, "grade", 256, "studentNo", 1));
        // A class or grade of 256 does not fit in a byte, so both settings are rejected.
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeInvalidParameter, station.answers.get(2));
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeInvalidParameter, station.answers.get(3));
        // Only the first nickname was written.
        assertEquals(1, station.written.size());
    }

    @Test
    public void userInfoReadBackPostsEveryRecordUntilTheFrameEnds() {
        Station station = connected(0);
        byte[] amy = record(0, "Amy", 2, 3, 4, 12345);
        byte[] bo = record(7, "Bo", 1, 5, 6, 7);

        // Amy's node 0 is posted as 1, and Bo's 7 is kept.
        assertEquals(Arrays.asList(user(1, "Amy", 2, 3, 4, 12345), user(7, "Bo", 1, 5, 6, 7)),
                readUserInfo(station, 1, userInfoFrame(amy.length + bo.length, amy, bo)));
        // Reading user info gives no setting answer on this worker.
        assertNull(station.answers.get(1));

        // The frame declares 3 bytes but holds 1, so nothing is posted.
        assertTrue(readUserInfo(station, 2, new byte[]{3, 0, 1}).isEmpty());
        // A declared length one past the records also posts nothing, not even Amy.
        assertTrue(readUserInfo(station, 3, userInfoFrame(amy.length + 1, amy)).isEmpty());
        // Cutting Bo short by two bytes keeps the declared length exact, but Bo is dropped while
        // Amy is still posted.
        byte[] truncated = Arrays.copyOf(bo, bo.length - 2);
        assertEquals(Arrays.asList(user(1, "Amy", 2, 3, 4, 12345)),
                readUserInfo(station, 4, userInfoFrame(amy.length + truncated.length, amy, truncated)));
    }

    @Test
    public void progressAndResultOfTheStationAreNodeOneAndTheResultIsAcknowledged() {
        Station station = connected(0);
        station.events.clear();

        // Progress from 0xffff is posted as node 1.
        station.send(0xF5, 0xffff, "mode", 2, "param", 60, "count_time", 60, "count", 90, "freq_count", 1, "battery", 40, "speed", 95);
        ICSkipData live = (ICSkipData) station.lastEvent();
        assertEquals(Arrays.asList(1, 90, 95, 1), Arrays.asList(live.nodeId, live.skip_count, live.avg_freq, live.freq_count));
        assertEquals(14, live.calories_burned, 0);
        // Progress is not stabilized; the result below is.
        assertFalse(live.isStabilized);

        Object[] resultEntries = {"mode", 2, "param", 60, "count_time", 60, "time", 1700000000, "count", 99, "avg", 99, "fast", 120,
                "freq_count", 1, "mac", "A1B2C3D4E5F6"};
        station.send(0xF6, 0, resultEntries);
        ICSkipData result = (ICSkipData) station.lastEvent();
        // The result from node 0 is node 1, and mac's 12 hex digits are split into pairs joined by
        // colons.
        assertEquals(Arrays.asList(1, 99, "A1:B2:C3:D4:E5:F6"), Arrays.asList(result.nodeId, result.skip_count, result.nodeMac));
        assertTrue(result.isStabilized);
        // The acknowledgement goes to 0xffff, though the result came from 0.
        assertEquals(Arrays.asList(0xA1, 0xffff, 1), Station.entries(station.lastWritten(), "code", "nodeId", "success"));

        // An idle progress and a node state before it in the same notification leave it handled.
        station.events.clear();
        station.written.clear();
        ((ICBaseStHWSkipWorker) station.worker).handlePacketData(Station.batch(
                station.frame(0xF5, 0, "mode", 0, "param", 60, "count_time", 60, "count", 90, "freq_count", 1, "battery", 40, "speed", 95),
                station.frame(0xF7, 3, "battery", -1, "state", 1), station.frame(0xF6, 0, resultEntries)), Station.FFF4.toString());
        // The node state and the result are posted, while the idle progress posts nothing.
        assertEquals(2, station.events.size());
        assertTrue(((ICSkipData) station.lastEvent()).isStabilized);
        assertEquals(1, station.written.size());
    }

    @Test
    public void nodeNicknameAndBatteryReportsArePosted() {
        Station station = connected(0);
        station.events.clear();

        // Node 0 and 0xffff both connect as node 1, and node 3 connects as itself.
        station.send(0xFF, 0, "nodes", Arrays.asList(Station.map("nodeId", 0), Station.map("nodeId", 0xffff), Station.map("nodeId", 3)));
        // 0xF4 from 0xffff disconnects node 1, and 0xF1 from 3 connects node 3 again.
        station.send(0xF4, 0xffff);
        station.send(0xF1, 3);
        assertEquals(Arrays.asList(Station.map("nodeId", 1), Station.map("nodeId", 1), Station.map("nodeId", 3), Station.map("nodeId", 3)),
                station.events(ICWUploadEventType.ICWUploadEventTypeConnected));
        assertEquals(Arrays.asList(Station.map("nodeId", 1)), station.events(ICWUploadEventType.ICWUploadEventTypeDisConnected));

        // Each entry of a 0xFA list is posted as a user, in the same shape as a single 0xF9
        // report.
        station.send(0xFA, 0, "nodeInfos", Arrays.asList(Station.map("nodeId", 3, "nickname", "Cy", "headType", 1, "class", 2, "grade", 3, "student_no", 4)));
        station.send(0xF9, 4, "nickname", "Di", "headType", 5, "class", 6, "grade", 7, "student_no", 8);
        station.send(0xF7, 3, "battery", 60);
        // With battery -1 and a state, the report is posted as a node state with its data nested,
        // not as a battery level.
        station.send(0xF7, 3, "battery", -1, "state", 1);
        assertEquals(Arrays.asList(user(3, "Cy", 1, 2, 3, 4), user(4, "Di", 5, 6, 7, 8), Station.map("type", 0xff2f, "nodeId", 3, "battery", 60),
                        Station.map("type", 0x100001, "data", Station.map("nodeId", 3, "state", 1))),
                station.events(ICWUploadEventType.ICWUploadEventTypeUploadData));
    }

    @Test
    public void stopADisconnectByTheStationAndBluetoothOffEndTheWorker() {
        Station.assertEnds(() -> connected(0));
    }
}
