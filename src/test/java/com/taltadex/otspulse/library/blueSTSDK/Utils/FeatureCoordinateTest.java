package com.taltadex.otspulse.library.blueSTSDK.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.UUID;

public class FeatureCoordinateTest {

    @Test
    public void equalOnlyWhenServiceAndCharacteristicMatch() {
        UUID service = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb");
        UUID characteristic = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
        FeatureCoordinate coordinate = new FeatureCoordinate(service, characteristic);

        assertEquals(new FeatureCoordinate(service, characteristic), coordinate);
        assertEquals(new FeatureCoordinate(service, characteristic).hashCode(), coordinate.hashCode());
        assertNotEquals(new FeatureCoordinate(service, service), coordinate);
        assertNotEquals(new FeatureCoordinate(characteristic, characteristic), coordinate);
        assertEquals("FeatureCoordinate(service=" + service + ", characteristic=" + characteristic + ")", coordinate.toString());
    }
}
