package com.taltadex.otspulse.library.blueSTSDK.Utils

import java.util.UUID

/**
 * Holds the UUID of a [BluetoothGattService][android.bluetooth.BluetoothGattService]
 * and the UUID of one of its [BluetoothGattCharacteristic][android.bluetooth.BluetoothGattCharacteristic].
 */
data class FeatureCoordinate
(
    /**
     * @return the UUID of the service
     */
    val service: UUID,
    /**
     * @return the UUID of the characteristic
     */
    val characteristic: UUID
) {
    // Only toString is overridden; equals and hashCode still come from the data class, so
    // coordinates match only when both UUIDs match.
    override fun toString(): String {
        return "FeatureCoordinate(service=$service, characteristic=$characteristic)"
    }
}
