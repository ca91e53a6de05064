/*
 * Supplies a new BluetoothLeService each time this object is called as a zero-argument function.
 */
package com.android.mcm.interrupterconfig

import com.android.mcm.interrupterconfig.ble.BluetoothLeService

internal object BluetoothServiceFactory : () -> BluetoothLeService {

    override operator fun invoke() = BluetoothLeService()
}
