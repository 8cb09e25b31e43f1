package cn.galvilio.icdevicemanager.manager.worker.skip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.manager.ble.ICBleHandler;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.manager.worker.base.ICWorkerDelegate;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Test code: the app and a base station around one worker. The app side joins the worker as an app
 * would and records what it posts; the station side answers the BluetoothGatt that ICBleHandler
 * opened through Robolectric's shadows, decodes every frame written to it with the codec in stubs/
 * and sends frames built with the same codec as notifications.
 */
public class Station implements ICWorkerDelegate {
    /**
     * Also the log tag the worker uses for this device.
     */
    public static final String MAC = "AA:BB:CC:DD:EE:01";
    static final UUID SERVICE = UUID.fromString("0000FFC0-0000-1000-8000-00805F9B34FB");
    static final UUID FFF1 = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    static final UUID FFF4 = UUID.fromString("0000FFF4-0000-1000-8000-00805F9B34FB");
    static final UUID FFF5 = UUID.fromString("0000FFF5-0000-1000-8000-00805F9B34FB");
    /**
     * The standard Client Characteristic Configuration descriptor, through which notifications are
     * switched on and off.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final ICBaseWorker worker;
    public final ICDevice device = new ICDevice();
    public final List<Object[]> events = new ArrayList<>();
    public final Map<Integer, ICConstant.ICSettingCallBackCode> answers = new HashMap<>();
    public int over;

    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic write;
    public BluetoothGattCharacteristic notify;
    /** Every frame written, decoded; its "code" is the frame's code. */
    public final List<Map<String, Object>> written = new ArrayList<>();
    /** The characteristic each frame was written to. */
    public final List<UUID> writtenTo = new ArrayList<>();
    /** The thread of the last write. */
    public Thread writeThread;
    /** Every value written to the client configuration descriptor. */
    public final List<byte[]> descriptorWrites = new ArrayList<>();
    /**
     * One codec both decodes the worker's writes and encodes the station's notifications, so both
     * sides agree on the format.
     */
    private final ICBleProtocol codec = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeSt);
    private BluetoothGattCallback peripheral;

    /** Creates the worker as an app does and calls initWorker(). */
    public Station(ICBaseWorker worker, String mac, String broadcastName, ICConstant.ICDeviceCommunicationType type, int subType, int nodeId) {
        // The handler must be initialised before initWorker(), which opens the GATT through it.
        ICBleHandler.shared().init(RuntimeEnvironment.getApplication());
        this.worker = worker;
        device.macAddr = mac;
        worker.device = device;
        worker.scanInfo = new ICScanDeviceInfo();
        worker.scanInfo.broadcastName = broadcastName;
        worker.scanInfo.communication_type = type;
        worker.scanInfo.deviceSubType = subType;
        worker.scanInfo.nodeId = nodeId;
        // Every calorie figure in the tests depends on this weight.
        worker.userInfo.weight = 70.9;
        // The delegate is set before initWorker() because broadcast mode posts Connected from
        // inside it.
        worker.delegate = this;
        worker.initWorker();
    }

    public Station(ICBaseWorker worker, String broadcastName, ICConstant.ICDeviceCommunicationType type, int subType, int nodeId) {
        this(worker, MAC, broadcastName, type, subType, nodeId);
    }

    public Station(ICBaseWorker worker) {
        // Connect mode, name "JR_1A", subtype 2, node 0.
        this(worker, "JR_1A", ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect, 2, 0);
    }

    /**
     * Offers the FFC0 service with FFF1 and FFF4 (and FFF5 for a 3-in-1; another service in its
     * place for null) and accepts the connection.
     */
    public Station connect(UUID writeUuid) {
        // Takes the newest GATT for this address, because assertEnds connects several stations in
        // one test.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.macAddr)).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        // For null, the Device Information service (0x180A) takes FFC0's place, so the worker
        // finds no service it expects.
        BluetoothGattService service = new BluetoothGattService(writeUuid == null ? UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB") : SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write = new BluetoothGattCharacteristic(FFF1, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ, 0);
        service.addCharacteristic(write);
        // For a 3-in-1 both FFF1 and FFF5 are offered, and write points at FFF5.
        if (FFF5.equals(writeUuid)) {
            write = new BluetoothGattCharacteristic(FFF5, write.getProperties(), 0);
            service.addCharacteristic(write);
        }
        notify = new BluetoothGattCharacteristic(FFF4, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        // Without this, the worker could not switch on notifications of FFF4.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        peripheral = shadowOf(gatt).getGattCallback();
        // The callback is wrapped before the connection is announced, so the whole connect
        // sequence, writes included, passes through Recorder.
        shadowOf(gatt).setGattCallback(new Recorder());
        shadowOf(gatt).notifyConnection(device.macAddr);
        // Lets the worker discover services, enable notifications and send its first frame before
        // connect() returns.
        idle();
        return this;
    }

    /** Waits until the work threads have run what was posted to them. */
    public void idle() {
        shadowOf(ICThreadManager.shared().workHandlerThread.getLooper()).idle();
        if (worker instanceof ICBaseSt3IN1SkipWorker) {
            // The 3-in-1 worker has its own thread, and the shared thread is idled again for what
            // that thread posted back to it.
            shadowOf(((ICBaseSt3IN1SkipWorker) worker).workHandlerThread.getLooper()).idle();
            shadowOf(ICThreadManager.shared().workHandlerThread.getLooper()).idle();
        }
    }

    /** Sends one frame of a node as notifications of FFF4, a packet at a time. */
    public void send(int code, int nodeId, Object... entries) {
        for (byte[] packet : frame(code, nodeId, entries)) {
            sendPacket(packet);
        }
    }

    /** The packets of a frame with the entries every report carries (cmd, nodeId, nodeInfo). */
    public List<byte[]> frame(int code, int nodeId, Object... entries) {
        Map<String, Object> map = map(entries);
        map.put("cmd", code);
        map.put("nodeId", nodeId);
        // Every report carries nodeInfo, always 0 here.
        map.put("nodeInfo", 0);
        return codec.encodeData(map, code);
    }

    /** One notification carrying several whole frames, as the codec hands it to a worker. */
    @SafeVarargs
    public static ICBleProtocolPacketData batch(List<byte[]>... frames) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (List<byte[]> frame : frames) {
            for (byte[] packet : frame) {
                // Whole frames are concatenated, so the worker sees several frames in one
                // notification.
                bytes.writeBytes(packet);
            }
        }
        ICBleProtocolPacketData data = new ICBleProtocolPacketData();
        // Marked perfect so that the worker decodes it at once, without going through reassembly.
        data.status = ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect;
        data.data = bytes.toByteArray();
        return data;
    }

    public void sendPacket(byte[] packet) {
        // The value is set first for code that reads it from the characteristic rather than from
        // the argument.
        notify.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, packet);
    }

    public void setting(int eventId, ICSettingPublishEvent.ICSettingPublishCode code, Object data) {
        worker.onSettingCmdEvent(eventId, code, data);
        // Idled so that the frame written and the answer are recorded before the caller checks
        // them.
        idle();
    }

    /**
     * The three ends of a worker, each on a newly connected station: stop() turns notifications
     * off and disconnects, the station disconnects, Bluetooth is switched off. Gives the last.
     */
    public static Station assertEnds(Supplier<Station> connected) {
        Station station = connected.get();
        station.worker.stop();
        station.idle();
        // stop() writes DISABLE_NOTIFICATION_VALUE as its last descriptor write, then closes the
        // GATT.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, station.descriptorWrites.get(station.descriptorWrites.size() - 1));
        assertTrue(shadowOf(station.gatt).isClosed());

        Station dropped = connected.get();
        shadowOf(dropped.gatt).notifyDisconnection(MAC);
        for (Station ended : new Station[]{station, dropped}) {
            assertEquals(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, ended.events.get(ended.events.size() - 1)[0]);
            // The last event of an ended worker is Disconnected with null data.
            assertNull(ended.lastEvent());
            assertEquals(1, ended.over);
        }

        Station off = connected.get();
        // The broadcast reaches every registered worker, but only the last station is still
        // running.
        bluetoothOff();
        assertEquals(1, off.over);
        return off;
    }

    /** Bluetooth switched off, as Android broadcasts it. */
    public static void bluetoothOff() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Broadcast receivers run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Map<String, Object> map(Object... entries) {
        Map<String, Object> map = new HashMap<>();
        // Entries alternate key and value; an odd count throws, and a repeated key keeps its last
        // value.
        for (int i = 0; i < entries.length; i += 2) {
            map.put((String) entries[i], entries[i + 1]);
        }
        return map;
    }

    /** The frames written with this code. */
    public List<Map<String, Object>> written(int code) {
        List<Map<String, Object>> frames = new ArrayList<>();
        for (Map<String, Object> frame : written) {
            // Every recorded frame has "code", so the unboxing cannot meet null.
            if ((Integer) frame.get("code") == code) {
                frames.add(frame);
            }
        }
        return frames;
    }

    public static List<Object> codes(List<Map<String, Object>> frames) {
        List<Object> codes = new ArrayList<>();
        for (Map<String, Object> frame : frames) {
            codes.add(frame.get("code"));
        }
        return codes;
    }

    /** The values of these keys in a frame. */
    public static List<Object> entries(Map<String, Object> frame, String... keys) {
        List<Object> values = new ArrayList<>();
        for (String key : keys) {
            values.add(frame.get(key));
        }
        return values;
    }

    public Map<String, Object> lastWritten() {
        return written.get(written.size() - 1);
    }

    /** The data of every event of this type. */
    public List<Object> events(ICWUploadEvent.ICWUploadEventType type) {
        List<Object> data = new ArrayList<>();
        for (Object[] event : events) {
            if (event[0] == type) {
                data.add(event[1]);
            }
        }
        return data;
    }

    public Object lastEvent() {
        // Throws on an empty list; the tests call it only after events were posted.
        return events.get(events.size() - 1)[1];
    }

    @Override
    public void onWorkerEvent(ICDevice device, ICWUploadEvent.ICWUploadEventType type, Object data) {
        events.add(new Object[]{type, data});
    }

    @Override
    public void onSettingCallBack(Integer eventId, ICConstant.ICSettingCallBackCode code) {
        answers.put(eventId, code);
    }

    @Override
    public void onWorkerOver(ICBaseWorker worker) {
        over++;
    }

    /** Sees every write before ICBleHandler's callback does. */
    private class Recorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            peripheral.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            peripheral.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writeThread = Thread.currentThread();
            // addData reassembles packets, so only a complete frame is recorded, at its last
            // packet.
            ICBleProtocolPacketData packet = codec.addData(characteristic.getValue(), map("nodeId", 0));
            if (packet.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
                // Only the first decoded map is kept, because the worker writes one frame at a
                // time.
                Map<String, Object> frame = codec.decodeData(packet.data, 0).get(0);
                frame.put("code", packet.data[1] & 0xff); // the stand-in's frames carry their code in byte 1
                written.add(frame);
                writtenTo.add(characteristic.getUuid());
            }
            // Recorded before forwarding, because the handler may send its next write from this
            // callback.
            peripheral.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            peripheral.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            peripheral.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Copied, since the descriptor's value array is reused by the next write.
            descriptorWrites.add(Arrays.copyOf(descriptor.getValue(), descriptor.getValue().length));
            peripheral.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}
