/*
 * Checks ICScanRecord.parse against hand-built advertisement payloads. Each payload is a run of
 * structures made of a length byte, a type byte and data, where the length counts the type byte.
 * The tests cover collecting the standard structure types and skipping the data of types that are
 * not read. They also cover stopping at a structure that runs past the end, and getting an empty
 * record for null or empty input.
 */
package cn.galvilio.icdevicemanager.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class ICScanRecordTest {

    /**
     * Takes ints so that values above 0x7F and chars can be written without casts; each is
     * narrowed to its low byte, so 0xFF becomes -1.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void parsesEveryStructureOfAnAdvertisement() {
        // Flags (type 0x01), a list of 16-bit service UUIDs (0x03), a complete local name (0x09),
        // two manufacturer data blocks (0xFF) and service data for UUID 180D (0x16).
        ICScanRecord record = ICScanRecord.parse(bytes(
                0x02, 0x01, 0x06,
                0x05, 0x03, 0x0D, 0x18, 0x0F, 0x18,
                0x04, 0x09, 'J', 'R', '1',
                0x03, 0xFF, 0x01, 0x02,
                0x04, 0xFF, 0x0A, 0x0B, 0x0C,
                0x05, 0x16, 0x0D, 0x18, 0xAA, 0xBB));

        // The little-endian pairs 0x0D,0x18 and 0x0F,0x18 are read as 180D and 180F and widened
        // with the Bluetooth base UUID.
        assertEquals(Arrays.asList("0000180D-0000-1000-8000-00805F9B34FB", "0000180F-0000-1000-8000-00805F9B34FB"), record.services);
        assertEquals("JR1", record.localName);
        assertEquals(2, record.manfactureDatas.size());
        assertArrayEquals(bytes(0x01, 0x02), record.manfactureDatas.get(0));
        // manfactureData keeps only the last manufacturer block, while manfactureDatas keeps both
        // in order.
        assertArrayEquals(bytes(0x0A, 0x0B, 0x0C), record.manfactureData);
        // Service data is keyed by the short UUID text, with the two UUID bytes taken off the
        // data.
        assertArrayEquals(bytes(0xAA, 0xBB), record.serviceDatas.get("180D"));
    }

    @Test
    public void skipsTheDataOfStructuresOfOtherTypes() {
        // The 0x0A structure's data byte is 0x09, the local name type, so reading it as a type
        // instead of skipping by the length would misparse the name that follows.
        ICScanRecord record = ICScanRecord.parse(bytes(0x02, 0x0A, 0x09, 0x04, 0x09, 'J', 'R', '1'));
        assertEquals("JR1", record.localName);
    }

    @Test
    public void stopsAtATruncatedStructureAndGivesAnEmptyRecordForNoInput() {
        // The 0xFF structure claims five bytes but only two follow, so it is dropped while the
        // name before it is kept.
        ICScanRecord record = ICScanRecord.parse(bytes(0x04, 0x09, 'J', 'R', '1', 0x05, 0xFF, 0x01));
        assertEquals("JR1", record.localName);
        assertTrue(record.manfactureDatas.isEmpty());

        for (byte[] input : new byte[][]{null, new byte[0]}) {
            ICScanRecord empty = ICScanRecord.parse(input);
            assertTrue(empty.services.isEmpty() && empty.manfactureDatas.isEmpty() && empty.serviceDatas.isEmpty());
            assertNull(empty.localName);
        }
    }
}
