/*
 * Drives ICBaseSt3IN1SkipWorker through a Station harness whose fields record descriptor writes,
 * written frames, posted events and setting answers. The write characteristic the station offers
 * decides the worker's role: FFF5 makes it a three-in-one, FFF1 a base station, and none gives a
 * discovery error. The tests cover this choice, the order of writes across the worker's threads,
 * settings that differ between the roles, and result acknowledgement. They also cover heart-rate
 * binding, node-id mapping, user info and ending the worker. Helpers for user-info frames and bind
 * ids come from ICBaseStHWSkipWorkerTest.
 */
package cn.galvilio.icdevicemanager.manager.worker.skip;

import static cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseStHWSkipWorkerTest.readUserInfo;
import static cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseStHWSkipWorkerTest.record;
import static cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseStHWSkipWorkerTest.srcDstStNo;
import static cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseStHWSkipWorkerTest.user;
import static cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseStHWSkipWorkerTest.userInfoFrame;
import static cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseStationWorkerTest.FAILED;
import static cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseStationWorkerTest.NOT_SUPPORTED;
import static cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseStationWorkerTest.SUCCESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent.ICSettingPublishCode;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ICBaseSt3IN1SkipWorkerTest {

    /**
     * Builds a worker with node id 0 and connects it offering writeUuid; null makes discovery
     * fail, as aDiscoveryErrorCancelsTheConnection expects.
     */
    private static Station connected(UUID writeUuid) {
        return new Station(new ICBaseSt3IN1SkipWorker(), "3IN1", ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect, 2, 0).connect(writeUuid);
    }

    @Test
    public void aStationOfferingFFF5IsAThreeInOneAndOneOfferingFFF1ABaseStation() {
        Station threeInOne = connected(Station.FFF5);
        // Notifications are switched on by the first descriptor write.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, threeInOne.descriptorWrites.get(0));
        // A three-in-one posts two connects: one with no data for the station and one for node 1.
        assertEquals(Arrays.asList(null, Station.map("nodeId", 1)), threeInOne.events(ICWUploadEventType.ICWUploadEventTypeConnected));
        threeInOne.setting(1, ICSettingPublishCode.ICSettingPublishCodeQueryNode, null);
        assertEquals(Arrays.asList(Station.FFF5), threeInOne.writtenTo);

        Station base = connected(Station.FFF1);
        // A base station posts only the station's connect.
        assertEquals(Arrays.asList((Object) null), base.events(ICWUploadEventType.ICWUploadEventTypeConnected));
        base.setting(1, ICSettingPublishCode.ICSettingPublishCodeQueryNode, null);
        assertEquals(Arrays.asList(Station.FFF1), base.writtenTo);
    }

    @Test
    public void aThreeInOneKeepsItsCharacteristicsWhileABaseStationIsConnected() {
        Station threeInOne = connected(Station.FFF5);
        // A second worker with another address connects as a base station; the first must still
        // write to FFF5.
        new Station(new ICBaseSt3IN1SkipWorker(), "AA:BB:CC:DD:EE:02", "3IN1", ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect, 2, 0).connect(Station.FFF1);

        threeInOne.setting(1, ICSettingPublishCode.ICSettingPublishCodeQueryNode, null);
        assertEquals(Arrays.asList(Station.FFF5), threeInOne.writtenTo);
    }

    @Test
    public void aDiscoveryErrorCancelsTheConnection() {
        Station station = connected(null);

        // The failed discovery posts one disconnect and closes the GATT.
        assertEquals(Arrays.asList((Object) null), station.events(ICWUploadEventType.ICWUploadEventTypeDisConnected));
        assertTrue(shadowOf(station.gatt).isClosed());
        assertEquals(1, station.over);
    }

    @Test
    public void writesGoThroughBothWorkThreadsInOrder() {
        Station station = connected(Station.FFF5);

        // The worker is called directly, without waiting between calls, so all three commands are
        // pending before station.idle(); the written codes must keep the call order.
        station.worker.onSettingCmdEvent(1, ICSettingPublishCode.ICSettingPublishCodeChangeNodes, Station.map("nodeIds", Arrays.asList(1, 2, 3, 4, 5, 6)));
        station.worker.onSettingCmdEvent(2, ICSettingPublishCode.ICSettingPublishCodeQueryNode, null);
        station.worker.onSettingCmdEvent(3, ICSettingPublishCode.ICSettingPublishCodeExitNet, null);
        station.idle();

        // ChangeNodes, QueryNode and ExitNet are written as 0xC9, 0xE1 and 0xC8, in call order.
        assertEquals(Arrays.asList(0xC9, 0xE1, 0xC8), Station.codes(station.written));
        // All six node ids go out in the one 0xC9 frame.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), station.written.get(0).get("nodeIds"));
        // The frames were written from the shared work handler thread of ICThreadManager.
        assertSame(ICThreadManager.shared().workHandlerThread, station.writeThread);
    }

    @Test
    public void settingsDifferOnABaseStation() {
        Station base = connected(Station.FFF1);
        for (ICSettingPublishCode code : new ICSettingPublishCode[]{ICSettingPublishCode.ICSettingPublishCodeSetClientNode,
                ICSettingPublishCode.ICSettingPublishCodeReadUserInfo, ICSettingPublishCode.ICSettingPublishCodeExitNet}) {
            // The code's ordinal is the event id, so each answer lands in its own slot.
            base.setting(code.ordinal(), code, Station.map("matchMode", 0));
            assertEquals(NOT_SUPPORTED, base.answers.get(code.ordinal()));
        }
        base.setting(20, ICSettingPublishCode.ICSettingPublishCodeSetRootNode, Station.map("matchMode", 0));
        assertEquals(NOT_SUPPORTED, base.answers.get(20));
        base.setting(21, ICSettingPublishCode.ICSettingPublishCodeBindDevice, Station.map("dstId", 8, "st_no", 2));
        // On the base station a single bind is written, with source id 0.
        assertEquals(Arrays.asList(Arrays.asList(0, 8, 2)), srcDstStNo(base));
        // Neither 0xC6 nor 0xC8 was written, since those settings were refused.
        assertTrue(base.written(0xC6).isEmpty() && base.written(0xC8).isEmpty());

        Station threeInOne = connected(Station.FFF5);
        threeInOne.setting(1, ICSettingPublishCode.ICSettingPublishCodeSetSkipStop, Station.map("type", 1));
        threeInOne.setting(2, ICSettingPublishCode.ICSettingPublishCodeSetClientNode, null);
        threeInOne.setting(3, ICSettingPublishCode.ICSettingPublishCodeBindDevice, Station.map("dstId", 8, "st_no", 2));
        assertEquals(Arrays.asList(SUCCESS, SUCCESS, SUCCESS), Arrays.asList(threeInOne.answers.get(1), threeInOne.answers.get(2), threeInOne.answers.get(3)));
        // Stop writes one 0xC2. With node id 0, the client-node and bind settings each write twice
        // (0xC6 and 0xC5), as the HW tests show for an unknown id.
        assertEquals(Arrays.asList(0xC2, 0xC6, 0xC6, 0xC5, 0xC5), Station.codes(threeInOne.written));
    }

    @Test
    public void skipModeTakesTheDeviceOutOfIgnoreDevicesWhoseResultsAreNotAcknowledged() {
        Station station = connected(Station.FFF5);
        ICConfigManager.shared().ignoreDevices.add(station.device);
        // The same result entries are sent twice, so that only the ignore list differs.
        Object[] result = {"mode", 1, "param", 0, "count_time", 60, "time", 1700000000, "count", 80, "avg", 80, "fast", 90, "freq_count", 1, "hr", 120};

        station.send(0xF6, 0xffff, result);
        station.idle();
        assertEquals(120, ((ICSkipData) station.lastEvent()).hr);
        // While the device is ignored, the result is still posted but not acknowledged.
        assertTrue(station.written.isEmpty());

        station.setting(1, ICSettingPublishCode.ICSettingPublishCodeSetSkipMode,
                Station.map("type", 0, "mode", ICConstant.ICSkipMode.ICSkipModeFreedom, "setting", 0, "matchMode", 0));
        // Setting the skip mode removes the device from ignoreDevices.
        assertFalse(ICConfigManager.shared().ignoreDevices.contains(station.device));
        station.send(0xF6, 0xffff, result);
        station.idle();
        // Now the result gets its 0xA1 acknowledgement, addressed to 0xffff with success 1.
        assertEquals(Arrays.asList(0xA1, 0xffff, 1), Station.entries(station.lastWritten(), "code", "nodeId", "success"));

        // An idle progress and an unasked bind answer before it in the same notification leave it handled.
        station.written.clear();
        ((ICBaseSt3IN1SkipWorker) station.worker).handlePacketData(Station.batch(
                station.frame(0xF5, 0, "mode", 0, "param", 60, "count_time", 60, "count", 90, "freq_count", 1, "battery", 40, "speed", 95, "hr", 110),
                station.frame(0xCA, 4, "state", 1), station.frame(0xF6, 0xffff, result)), Station.FFF4.toString());
        station.idle();
        // Only the result's acknowledgement is written.
        assertEquals(1, station.written.size());
    }

    @Test
    public void heartRateDevicesAreBoundWhenTheStationAnswers() {
        Station station = connected(Station.FFF5);

        station.setting(1, ICSettingPublishCode.ICSettingPublishCodeBindHRDevice, Station.map("nodeId", 1, "device", "AA:BB:CC:DD:EE:FF"));
        station.setting(2, ICSettingPublishCode.ICSettingPublishCodeBindHRDevice, Station.map("nodeId", 4, "device", "01:02:03:04:05:06"));
        // Node 1 goes out as 0xffff, and the MAC's bytes are sent in reverse: AA:BB:CC:DD:EE:FF
        // becomes FF EE DD CC BB AA.
        assertEquals(Arrays.asList(0xCA, 0xffff, Arrays.asList(0xFF, 0xEE, 0xDD, 0xCC, 0xBB, 0xAA)), Station.entries(station.written.get(0), "code", "nodeId", "macItems"));
        // Nothing is answered until the station replies.
        assertTrue(station.answers.isEmpty());

        station.send(0xCA, 0xffff, "state", 1);
        station.send(0xCA, 4, "state", 0);
        // Answers are matched by node: state 1 from 0xffff (node 1) answers event 1 with success,
        // and state 0 from node 4 answers event 2 with failure.
        assertEquals(SUCCESS, station.answers.get(1));
        assertEquals(FAILED, station.answers.get(2));
    }

    @Test
    public void reportsMapNodeIdsToOneOnlyOnAThreeInOne() {
        Station threeInOne = connected(Station.FFF5);
        threeInOne.events.clear();
        threeInOne.send(0xF5, 0, "mode", 2, "param", 60, "count_time", 60, "count", 90, "freq_count", 1, "battery", 40, "speed", 95, "hr", 110);
        ICSkipData live = (ICSkipData) threeInOne.lastEvent();
        // Progress from node 0 is posted as node 1, with hr taken from hr and avg_freq from speed.
        assertEquals(Arrays.asList(1, 110, 95, 1), Arrays.asList(live.nodeId, live.hr, live.avg_freq, live.freq_count));
        threeInOne.send(0xFF, 0, "nodes", Arrays.asList(Station.map("nodeId", 0xffff)));
        threeInOne.send(0xF7, 0xffff, "battery", 55);
        // 0xffff in the node list connects as node 1.
        assertEquals(Station.map("nodeId", 1), threeInOne.events(ICWUploadEventType.ICWUploadEventTypeConnected).get(0));
        // A battery report from 0xffff is also posted as node 1.
        assertEquals(Station.map("type", 0xFF6F, "nodeId", 1, "battery", 55), threeInOne.lastEvent());

        Station base = connected(Station.FFF1);
        base.events.clear();
        base.send(0xFF, 0, "nodes", Arrays.asList(Station.map("nodeId", 0xffff)));
        base.send(0xF4, 0);
        assertEquals(Station.map("nodeId", 0xffff), base.events(ICWUploadEventType.ICWUploadEventTypeConnected).get(0));
        // On a base station ids are posted unchanged: 0xffff stays 0xffff and 0 stays 0.
        assertEquals(Station.map("nodeId", 0), base.lastEvent());
    }

    @Test
    public void userInfoOfAThreeInOneIsPostedAndAnswered() {
        Station station = connected(Station.FFF5);
        // A record kept under 0xffff is expected back as node 1.
        byte[] amy = record(0xffff, "Amy", 2, 3, 4, 12345);

        assertEquals(Arrays.asList(user(1, "Amy", 2, 3, 4, 12345)), readUserInfo(station, 1, userInfoFrame(amy.length, amy)));
        // The three-in-one answers the read with success, where the HW worker gives no answer.
        assertEquals(SUCCESS, station.answers.get(1));

        station.setting(2, ICSettingPublishCode.ICSettingPublishCodeChangeNickName,
                Station.map("nodeId", 1, "nickname", "Amy", "headType", 2, "class", 3, "grade", 4, "studentNo", 1234));
        // class and grade are carried in the 0xC3 frame.
        assertEquals(Arrays.asList(0xC3, 3, 4), Station.entries(station.lastWritten(), "code", "class", "grade"));
    }

    @Test
    public void stopDisconnectBluetoothOffAndDeallocEndTheWorker() throws InterruptedException {
        Station off = Station.assertEnds(() -> connected(Station.FFF5));
        // Dealloc must also end the worker's own thread.
        off.worker.dealloc();
        ((ICBaseSt3IN1SkipWorker) off.worker).workHandlerThread.join(1000);
        assertFalse(((ICBaseSt3IN1SkipWorker) off.worker).workHandlerThread.isAlive());
        // The GATT is closed as well.
        assertTrue(shadowOf(off.gatt).isClosed());
    }
}
