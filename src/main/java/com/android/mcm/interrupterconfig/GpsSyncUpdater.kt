/*
 * When called, writes the activity's gpsSync value through its Bluetooth service, reading the
 * value at call time rather than at construction.
 */
package com.android.mcm.interrupterconfig

internal class GpsSyncUpdater(private val activity: ControlActivity) : () -> Unit {

    override operator fun invoke() = apply()

    fun apply() {
        activity.bleService.writeGpsSync(activity.gpsSync)
    }
}
