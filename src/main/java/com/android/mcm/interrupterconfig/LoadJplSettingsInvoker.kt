/*
 * Delegates invoke() and invokeLoadJpl() straight to the wrapped LoadJplSettingsAction's
 * loadJplSettings().
 */
package com.android.mcm.interrupterconfig

class LoadJplSettingsInvoker(private val action: LoadJplSettingsAction) : () -> Unit {
    override fun invoke() {
        invokeLoadJpl()
    }

    fun invokeLoadJpl() {
        action.loadJplSettings()
    }
}
