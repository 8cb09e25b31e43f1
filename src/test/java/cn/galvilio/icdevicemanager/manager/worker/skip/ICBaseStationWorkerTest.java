package cn.galvilio.icdevicemanager.manager.worker.skip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ICBaseStationWorkerTest {

    @Test
    public void connectTurnsNotificationsOnSendsTheFirstInfoAndIsConnected() {
        Station station = new Station(new ICBaseStationWorker()).connect(Station.FFF1);

        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, station.descriptorWrites.get(0));
        Map<String, Object> info = station.written.get(0);
        assertEquals(0xC0, info.get("opcode"));
        assertEquals(0, info.get("mode"));
        assertEquals(0, info.get("param"));
        assertEquals(10, info.get("send_interval"));
        assertEquals(2 | 0x60, info.get("device_type"));
        assertEquals(1, station.events(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected).size());
        assertNull(station.lastEvent());
    }
}
