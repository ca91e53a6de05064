/*
 * Forwards invoke() and invokeLoadTh() to the wrapped LoadThSettingsAction's loadThSettings().
 */
package com.android.mcm.interrupterconfig

class LoadThSettingsInvoker(private val action: LoadThSettingsAction) : () -> Unit {
    override fun invoke() {
        invokeLoadTh()
    }

    fun invokeLoadTh() {
        action.loadThSettings()
    }
}
