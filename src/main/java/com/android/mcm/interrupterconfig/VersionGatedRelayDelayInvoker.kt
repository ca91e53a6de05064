/*
 * Wraps a VersionGatedRelayDelayAction as another callback; the firmware version and relayDelay
 * are both read when invoked, not when constructed.
 */
package com.android.mcm.interrupterconfig

/**
 * Delegates to sendRelayDelayIfFirmwareAtLeast11, so the firmware 1.1 check still applies.
 */
class VersionGatedRelayDelayInvoker(private val action: VersionGatedRelayDelayAction) : () -> Unit {
    override fun invoke() {
        invokeSendRelayDelay()
    }

    fun invokeSendRelayDelay() {
        action.sendRelayDelayIfFirmwareAtLeast11()
    }
}
